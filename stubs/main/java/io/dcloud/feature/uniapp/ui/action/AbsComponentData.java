/*
 * Stand-in for the host runtime's component description (the host is served by no registry); the
 * components here only pass it on.
 */
package io.dcloud.feature.uniapp.ui.action;

public class AbsComponentData {
}
