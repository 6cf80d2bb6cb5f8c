/*
 * Wraps OkHttp's RequestBody.create, so the bytes are sent as given, with Content-Type set to
 * mediaType.
 */
package penguin.klab.com.nativeutility.network;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * The body of a PostJson request: the JSON bytes with their media type.
 */
class PostJsonRequestBody {

    static RequestBody create(MediaType mediaType, byte[] data) {
        return RequestBody.create(mediaType, data);
    }

}
