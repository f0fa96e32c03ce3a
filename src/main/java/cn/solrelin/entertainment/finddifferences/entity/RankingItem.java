package cn.solrelin.entertainment.finddifferences.entity;

/**
 * One row of a ranking page. The name starts empty because the parser appends title text to it.
 */
public class RankingItem {
	private String ranking = "";
	private String name = "";
	private String score = "";
	private boolean flag;

	public String getRanking() {
		return ranking;
	}

	public void setRanking(String ranking) {
		this.ranking = ranking;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	/** True for the asking player's own row. */
	public boolean isFlag() {
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}
}
