/*
 * Holds one station's name, code, logo, sort value and stream URL, all set once in the constructor
 * and read back through getters, with no setters.
 */
package dalrodor.player;

class StationItem {
    private String name;
    private String code;
    private String logo;
    private int sort;
    private String url;

    StationItem(String name, String code, String logo, int sort, String url) {
        this.name = name;
        this.code = code;
        this.logo = logo;
        this.sort = sort;
        this.url = url;
    }

    String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public int getSort() {
        return sort;
    }

    String getLogo() {
        return logo;
    }

    public String getCode() {
        return code;
    }
}
