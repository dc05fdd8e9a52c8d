/*
 * Creates a Gson TypeAdapter for a requested type, given the Gson instance.
 */
package unnamed;

import com.google.gson.reflect.TypeToken;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

public interface TypeAdapterProvider {
    TypeAdapter create(Gson gson, TypeToken type);
}
