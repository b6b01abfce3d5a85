/* Stand-in for the host's XContentHelper: parses JSON or YAML content into a map with Jackson. */
package org.easysearch.common.xcontent;

import java.io.IOException;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import org.easysearch.EasysearchParseException;
import org.easysearch.common.bytes.BytesReference;
import org.easysearch.common.collect.Tuple;

public final class XContentHelper {

    static final ObjectMapper JSON = new ObjectMapper();
    private static final ObjectMapper YAML = new YAMLMapper();

    private XContentHelper() {
    }

    /** Jackson keeps the key order, so the ordered flag needs no handling. */
    public static Tuple<XContentType, Map<String, Object>> convertToMap(final BytesReference bytes, final boolean ordered,
                                                                      final XContentType type) {
        final ObjectMapper mapper = type == XContentType.YAML ? YAML : JSON;
        try {
            return new Tuple<>(type, mapper.readValue(BytesReference.toBytes(bytes), new TypeReference<Map<String, Object>>() {
            }));
        } catch (IOException e) {
            throw new EasysearchParseException("Failed to parse content to map", e);
        }
    }
}
