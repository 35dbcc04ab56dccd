/*
 * Before a save commits, sets the getholiday field of each saved entity to the string "0",
 * overriding whatever value the form carried.
 */
package kd.ssc.task.opplugin.workcalendar;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public class SscWorkCalendarSavePlugin extends AbstractOperationServicePlugIn {
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject dynamicObject : dataEntities) {

			dynamicObject.set("getholiday", "0");

		}
	}
}
