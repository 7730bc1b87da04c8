/*
 * Plain error holder with detail, title, type and an int status; the empty constructor leaves the
 * strings null and status zero for code that fills the fields afterwards.
 */
package live.fantag.fantagcapture.uploader.model;

public class ApiError {

    public String detail;
    public String title;
    public String type;
    public int status;

    public ApiError() {
    }

    public ApiError(String detail, String title, String type, int status) {
        this.detail = detail;
        this.title = title;
        this.type = type;
        this.status = status;
    }
}
