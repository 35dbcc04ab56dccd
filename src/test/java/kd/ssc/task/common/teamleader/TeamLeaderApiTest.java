package kd.ssc.task.common.teamleader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;

/** Team leaders: who leads a group of the given organisations, the role's organisations, the team-leader switch. */
class TeamLeaderApiTest {

    /**
     * Leadership is read from the user's own row in each group. Only organisation 101 has the
     * team-leader switch on. A role with sub-organisations reaches 101 as well, but ROLE_NOSUB
     * stays on 100.
     */
    @Test
    void leadersAreTheMembersMarkedSoInTheirOwnRow() throws Exception {
        // user 8 is a plain member of group 10 (org 100) and leader of group 11 (org 101); no organisation given: no leader
        assertEquals(List.of("return isUserGroupLeader: true", "return isUserGroupLeader: false",
                "return isUserGroupLeader: true", "return isUserGroupLeader: false",
                "return getOrgByUserAndRole: [100,101]", "return getOpenTeamLeaderByBatch: {\"101\":true}",
                "return isOpenTeamleader: true",
                // a role given without sub-organisations stays on its own organisation
                "return getOrgRoleAssignMap: {100:[\"HXLFBW8ZGNH\",\"ROLE_NOSUB\"],101:[\"HXLFBW8ZGNH\"]}"), Host.runFile("src/test/resources/scenarios/kd/ssc/task/common/teamleader/team-leader.json"));
    }
}
