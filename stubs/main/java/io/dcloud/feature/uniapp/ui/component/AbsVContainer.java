/*
 * Stand-in for the host runtime's container component (the host is served by no registry); the
 * components here only receive it as their parent.
 */
package io.dcloud.feature.uniapp.ui.component;

public class AbsVContainer {
}
