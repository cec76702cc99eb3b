// Stand-in for the host platform's CellStyle: display style of one list cell (row and field key).
package kd.bos.entity.report;

public class CellStyle {
    private String foreColor;
    private int row;
    private String fieldKey;

    public String getForeColor() { return foreColor; }

    public void setForeColor(String foreColor) { this.foreColor = foreColor; }

    public int getRow() { return row; }

    public void setRow(int row) { this.row = row; }

    public String getFieldKey() { return fieldKey; }

    public void setFieldKey(String fieldKey) { this.fieldKey = fieldKey; }
}
