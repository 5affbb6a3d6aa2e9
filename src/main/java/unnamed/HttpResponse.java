package unnamed;

public class HttpResponse {
    public byte[] data;
}
