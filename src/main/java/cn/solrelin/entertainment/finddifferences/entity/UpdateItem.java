package cn.solrelin.entertainment.finddifferences.entity;

/**
 * The update feed's item: the newest version number, its status and its description.
 */
public class UpdateItem {
	private String version;
	private String status;
	private String description;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
