/*
 * Stand-in for the host's PutComposableIndexTemplateAction: stores a composable index template in
 * the cluster metadata under a name, replacing one of the same name.
 */
package org.easysearch.action.admin.indices.template.put;

import org.easysearch.action.ActionRequest;
import org.easysearch.action.ActionType;
import org.easysearch.action.support.master.AcknowledgedResponse;
import org.easysearch.cluster.metadata.ComposableIndexTemplate;

public class PutComposableIndexTemplateAction extends ActionType<AcknowledgedResponse> {
    public static final PutComposableIndexTemplateAction INSTANCE = new PutComposableIndexTemplateAction();

    private PutComposableIndexTemplateAction() {
        super("indices:admin/index_template/put");
    }

    public static class Request extends ActionRequest {
        private final String name;
        private ComposableIndexTemplate indexTemplate;
        /** Why the template is put; the host logs it. */
        private String cause;

        public Request(String name) {
            this.name = name;
        }

        public String name() {
            return name;
        }

        public Request indexTemplate(ComposableIndexTemplate indexTemplate) {
            this.indexTemplate = indexTemplate;
            return this;
        }

        public ComposableIndexTemplate indexTemplate() {
            return indexTemplate;
        }

        public Request cause(String cause) {
            this.cause = cause;
            return this;
        }
    }
}
