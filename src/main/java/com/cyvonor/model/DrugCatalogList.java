package com.cyvonor.model;

import java.util.ArrayList;

/**
 * A holder for a list of DrugCatalog entries. The list is null until setCatalogs is called.
 */
public class DrugCatalogList {

	private ArrayList<DrugCatalog> catalogs;

	public ArrayList<DrugCatalog> getCatalogs() {
		return catalogs;
	}

	public void setCatalogs(ArrayList<DrugCatalog> catalogs) {
		this.catalogs = catalogs;
	}
}
