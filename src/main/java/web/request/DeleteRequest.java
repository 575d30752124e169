package web.request;

/**
 * DELETE request for an item identified by id.
 */
public class DeleteRequest extends BaseRequest {

  public DeleteRequest(String id) {
    super(id);
  }

  @Override
  public String getMethod() {
    // Only the HTTP verb differs; the id parameter comes from BaseRequest.
    return "DELETE";
  }
}
