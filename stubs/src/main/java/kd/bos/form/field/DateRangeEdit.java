// Stand-in for the host platform's DateRangeEdit: a start/end date pair with its earliest selectable date.
package kd.bos.form.field;

public class DateRangeEdit extends DateEdit {
}
