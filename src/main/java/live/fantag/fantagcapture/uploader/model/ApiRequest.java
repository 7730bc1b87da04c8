/*
 * Generic envelope that places any payload under a single data field.
 */
package live.fantag.fantagcapture.uploader.model;

public class ApiRequest<T> {
    public T data;

    public ApiRequest(T data) {
        this.data = data;
    }

    public T getData(){
        return data;
    }
}
