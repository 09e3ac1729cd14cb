/*
 * A plain mutable holder of search parameters, kept as strings with null meaning unset, plus an
 * array of downloads. It has no parceling or JSON annotations.
 */
package it.jalrarel.android.bean;

/**
 * The parameters of a search request. A parameter left null is not sent; a search with none set
 * reloads the current results, and one with downloads set downloads those results.
 */
public class Search {

	/**
	 * The text to look for. It is null when the search only reloads or downloads.
	 */
	private String toSearch;
	private String type;
	private String method;
	private String minSize;
	private String maxSize;
	private String availability;
	private String ext;
	private String unicode;
	private String category;
	/**
	 * The array reference is stored and returned as it is, so changes a caller makes to it after
	 * setDownloads are seen here too.
	 */
	private String[] downloads;

	public String getToSearch() {
		return toSearch;
	}

	public void setToSearch(String toSearch) {
		this.toSearch = toSearch;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getMinSize() {
		return minSize;
	}

	public void setMinSize(String minSize) {
		this.minSize = minSize;
	}

	public String getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(String maxSize) {
		this.maxSize = maxSize;
	}

	public String getAvailability() {
		return availability;
	}

	public String getExt() {
		return ext;
	}

	public String getUnicode() {
		return unicode;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String[] getDownloads() {
		return downloads;
	}

	public void setDownloads(String[] downloads) {
		this.downloads = downloads;
	}
}
