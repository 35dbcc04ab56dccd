// Stand-in for the host platform's class: builds a list's columns from its grid's items.
package kd.bos.list;

import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;

public class ViewCommonUtil {
    /** The columns of the list: the grid's items that are list columns. */
    public static BeforeCreateListColumnsArgs createBeforeCreateListColumnArgs(BillList billList) {
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(billList);
        for (Control item : billList.getItems()) {
            if (item instanceof IListColumn) {
                args.getListColumns().add((IListColumn) item);
            }
        }
        return args;
    }
}
