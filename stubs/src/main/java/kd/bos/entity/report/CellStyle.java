// Stand-in for the host platform's CellStyle: display style of a list cell.
package kd.bos.entity.report;

public class CellStyle {
    private String foreColor;

    public String getForeColor() { return foreColor; }

    public void setForeColor(String foreColor) { this.foreColor = foreColor; }
}
