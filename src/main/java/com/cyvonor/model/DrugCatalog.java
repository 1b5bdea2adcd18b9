/*
 * Models one node of a drug catalog tree: each node carries its id, name, link and parent id and
 * name, and holds child nodes of the same type in subCatalogs.
 */
package com.cyvonor.model;

import java.util.ArrayList;
import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class DrugCatalog implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String catalogId;
    private String catalogName;
    private String catalogUrl;
    private Integer overseas;
    private String parentId;
    private String parentName;
    /**
     * Child nodes of the same class, so Java serialization of a node writes its entire subtree;
     * the list is null until setSubCatalogs is called or it is filled by deserialization.
     */
    private ArrayList<DrugCatalog> subCatalogs;
    /**
     * Write-only through setSelected; no getter reads it back in this class.
     */
    private Integer selected;

    public String getCatalogId() {
        return catalogId;
    }

    public void setCatalogId(String catalogId) {
        this.catalogId = catalogId;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public void setCatalogName(String catalogName) {
        this.catalogName = catalogName;
    }

    public String getCatalogUrl() {
        return catalogUrl;
    }

    public void setCatalogUrl(String catalogUrl) {
        this.catalogUrl = catalogUrl;
    }

    public Integer getOverseas() {
        return overseas;
    }

    public String getParentId() {
        return parentId;
    }

    public String getParentName() {
        return parentName;
    }

    public ArrayList<DrugCatalog> getSubCatalogs() {
        return subCatalogs;
    }

    public void setSubCatalogs(ArrayList<DrugCatalog> subCatalogs) {
        this.subCatalogs = subCatalogs;
    }

    public void setSelected(Integer selected) {
        this.selected = selected;
    }
}
