/*
 * Holds a list of message templates, each a TemplatesBean with content, group id and template id,
 * all read-only.
 */
package com.cyvonor.model;

import java.util.List;
import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class MsgTemplateMemberBean implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private List<TemplatesBean> templates;

    public List<TemplatesBean> getTemplates() {
        return templates;
    }

    /**
     * Serializable but declares no serialVersionUID, so Java derives one from the class structure
     * and changing its members changes that identifier.
     */
    public static class TemplatesBean implements Serializable {
        private String content;
        private String groupId;
        private String templateId;

        public String getContent() {
            return content;
        }

        public String getGroupId() {
            return groupId;
        }

        public String getTemplateId() {
            return templateId;
        }
    }

}
