package com.jallevo.educatednumbers;

/**
 * A row of a list: a navigation drawer entry (title, icon, counter) or a stored column of the
 * user archive (draw, date, numbers).
 */
public class DrawItem {

    private String title;
    private int icon;
    private String count = "";

    private String drawId;
    private String date;
    private String numbers;
    private String customName = "";
    private String[] standardNumbers;
    private String[] jokerNumbers;

    /** Matching numbers of the column in its draw, -1 when the draw is not known. */
    public int matches = -1;

    public DrawItem(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    public DrawItem(String drawId, String date, String numbers, String customName, String[] standardNumbers, String[] jokerNumbers) {
        this.drawId = drawId;
        this.date = date;
        this.numbers = numbers;
        this.customName = customName == null ? "" : customName;
        this.standardNumbers = standardNumbers;
        this.jokerNumbers = jokerNumbers;
        this.title = numbers;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    /** Counter shown beside the drawer entry, "" for none. */
    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count == null ? "" : count;
    }

    public String getDrawId() {
        return drawId;
    }

    public String getDate() {
        return date;
    }

    public String getNumbers() {
        return numbers;
    }

    public String getCustomName() {
        return customName;
    }

    public String getStandardNumber(int i) {
        return standardNumbers != null && i < standardNumbers.length ? standardNumbers[i] : null;
    }

    public String getJokerNumber(int i) {
        return jokerNumbers != null && i < jokerNumbers.length ? jokerNumbers[i] : null;
    }
}
