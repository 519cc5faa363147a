/*
 * Normalizes a model request: trims the URL and SHA-256, lowercases the digest, and falls back to
 * ENGINE_VERSION when the version is empty or fails the pattern.
 */
package uni.face.engine;

/** 传递给具体引擎的准备请求。 */
public final class PrepareRequest {
    public final String url;
    public final String sha256;
    public final String version;

    public PrepareRequest(String url, String sha256, String version) {
        this.url = url == null ? "" : url.trim();
        this.sha256 = sha256 == null ? "" : sha256.trim().toLowerCase();
        String normalized = version == null ? "" : version.trim();
        // For example, " v2 " becomes v2, while a/b or a 65-character string becomes empty and
        // then 4.12.0.
        if (!normalized.matches("[A-Za-z0-9._-]{0,64}")) normalized = "";
        this.version = normalized.isEmpty() ? EngineVersions.ENGINE_VERSION : normalized;
    }

    public boolean hasRemote() {
        return url.startsWith("https://");
    }

    /**
     * ModelRepository.prepare compares this key to decide whether a new request may join a running
     * Task.
     */
    public String key() {
        return version + "|" + sha256 + "|" + url;
    }
}
