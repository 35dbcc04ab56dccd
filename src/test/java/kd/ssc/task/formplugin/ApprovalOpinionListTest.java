/*
 * Drives the approval-opinion tree list with two scenario files, one where copying is allowed and
 * one where it is refused. When the copy is allowed, the expected lines run in this order: tree
 * refresh, permission check, copy form, deletion of the target centre's old opinion, then three
 * new opinions saved. The stored rows are then read back by centre.
 */
package kd.ssc.task.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Host;
import standin.Store;

/** The approval-opinion tree list: the tree follows the chosen centre; copy to another centre rebuilds the tree there. */
class ApprovalOpinionListTest {

    @Test
    void copiesTheCentresOpinionTreeToTheTargetCentre() throws Exception {
        // The permission check for centre 2000000000001 returns 1. The copy form therefore opens
        // with that centre as sscid, and closing it triggers afterCopy.
        assertEquals(List.of("refreshTreeNode root filter [sscid = 2000000000001]",
                "checkPermission task_appropinions 16G+FIXN+/=D org 2000000000001: 1",
                "showForm task_copyopinions {\"sscid\":\"2000000000001\"} callback afterCopy",
                "deleted task_appropinions 21",
                "saved task_appropinions 1000001",
                "saved task_appropinions 1000002",
                "saved task_appropinions 1000003",
                "success notification: 审批意见复制成功。"),
                Host.runFile("src/test/resources/scenarios/kd/ssc/task/formplugin/approval-opinion-copy.json"));
        List<String> copied = new ArrayList<>();
        // Only rows of the target centre 2000000000002 are read.
        for (DynamicObject row : Store.find("task_appropinions", new QFilter[] {new QFilter("sscid", "=", 2000000000002L)})) {
            copied.add(row.getString("name") + "|" + row.getString("longnumber") + "|" + row.getString("parent"));
        }
        // The copied child keeps its long number 001.003. Its parent points to 1000001, the new id
        // of the copied 同意 root, not to the source row's parent. Both roots have no parent.
        assertEquals(List.of("同意|001|null", "不同意|002|null", "同意，请付款|001.003|1000001"), copied);
    }

    @Test
    void withoutTheCopyPermissionNoCopyFormOpens() throws Exception {
        // The check returns 0, so the error notification ends the run and no copy form appears.
        assertEquals(List.of("refreshTreeNode root filter [sscid = 2000000000001]",
                "checkPermission task_appropinions 16G+FIXN+/=D org 2000000000001: 0",
                "error notification: 无“常用审批意见”的“复制到目标”权限，请联系管理员。"),
                Host.runFile("src/test/resources/scenarios/kd/ssc/task/formplugin/approval-opinion-no-permission.json"));
    }
}
