/*
 * Converts address ranges to and from JSON strings for Gson; a null value round-trips as JSON null
 * in both directions.
 */
package info.quavilor.config;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import info.quavilor.util.CIDRUtils;

import java.io.IOException;

/**
 * Reads and writes an address range in CIDR notation, e.g. "127.0.0.1/8".
 */
public class CIDRUtilsTypeAdapter extends TypeAdapter<CIDRUtils> {

    @Override
    public void write(JsonWriter out, CIDRUtils value) throws IOException {
        out.value(value == null ? null : value.getCidr());
    }

    @Override
    public CIDRUtils read(JsonReader in) throws IOException {
        // The null token must be consumed here, or the reader would stay positioned on it for the
        // next value.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        return new CIDRUtils(in.nextString());
    }
}
