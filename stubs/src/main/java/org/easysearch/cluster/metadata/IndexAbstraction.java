/* Stand-in for the host's IndexAbstraction: a name in the indices lookup (index, alias or data stream) and the indices behind it. */
package org.easysearch.cluster.metadata;

import java.util.List;

public interface IndexAbstraction {
    enum Type { CONCRETE_INDEX, ALIAS, DATA_STREAM }

    Type getType();

    String getName();

    List<IndexMetadata> getIndices();
}
