/*
 * Jackson serializer for menu lists that writes an empty list as the JSON string "" and any other
 * list as a normal array.
 */
package ru.is.servers.mcis.api.v1;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.List;

import ru.is.servers.mcis.api.v1.dto.MenuItem;

/**
 * Empty menu is serialized as an empty string
 */
public class MenuSerializer extends JsonSerializer<List<MenuItem>> {
    @Override
    public void serialize(List<MenuItem> menuItems, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        if (menuItems.isEmpty()) {
            jsonGenerator.writeString("");
        } else {
            // writeObject passes the list to the generator's codec, so each MenuItem gets its
            // usual serialization.
            jsonGenerator.writeObject(menuItems);
        }
    }
}
