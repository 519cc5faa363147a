package uni.face.engine;

public final class R {
    private R() {
    }
}
