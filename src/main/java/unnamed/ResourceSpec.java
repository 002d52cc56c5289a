/*
 * Describes one CSS download. describe gives the form seen in queue status, such as "url
 * (text/css, all)" when no media type was set.
 */
package unnamed;

final class ResourceSpec {

    /* ResourceSpec - 一个 CSS 下载 */

    static final String DEFAULT_TYPE = "text/css";

    final String url;
    private String type;
    private String media = "all";

    ResourceSpec(String url, String type) {
        this.url = url;
        this.type = type;
    }

    final void setMediaType(String media) {
        this.media = media;
    }

    final String describe() {
        return url + " (" + type + ", " + media + ")";
    }
}
