/*
 * Checks the organization group lookups against orggroup.json: membership by id or tax number on a
 * date, the member ids of a group, the head organization for aggregation, the registered division
 * and the water-tax card. A group only counts on dates inside its validity, so a member of an
 * expired group stands alone.
 */
package kd.taxc.tcret.business.org;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.ResourceEnvHost;

class OrgGroupServiceTest {
    /**
     * Every lookup in the first test is taken on this date, which falls inside the first group's
     * validity.
     */
    private static final Date JUNE_2026 = DateUtils.stringToDate("2026-06-30");

    @Test
    void groupMembersTheirHeadAndItsRegisteredDivision() {
        ResourceEnvHost.load("orggroup.json");
        assertTrue(OrgGroupService.exists(100002L, JUNE_2026));
        // Organization 100001 is the head, not a member, so exists returns false for it while the
        // member ids still include it.
        assertFalse(OrgGroupService.exists(100001L, JUNE_2026));
        assertTrue(OrgGroupService.exists("T002", JUNE_2026));
        assertFalse(OrgGroupService.exists("T009", JUNE_2026));
        assertEquals(Arrays.asList(100001L, 100002L), OrgGroupService.getOrgIds(100001L, null, JUNE_2026));
        assertEquals("100001", OrgGroupService.queryzjgOrgIdForAggregator("qysds", "1", "100002", null, JUNE_2026));
        assertEquals("11", OrgGroupService.getRegisteraddressId("100002", "2026-04-01", "2026-06-30"));
        assertEquals("ajsb", OrgGroupService.getSzysCard(OrgGroupService.loadTaxMainByOrgId("100001")).getString("deadline"));
    }

    @Test
    void membersOutsideTheGroupsValidityAreLeftOut() {
        ResourceEnvHost.load("orggroup.json");
        // The second group ended with 2025: in 2026 its member stands alone.
        assertTrue(OrgGroupService.exists(100003L, DateUtils.stringToDate("2025-06-30")));
        // The same organization counts as a member in 2025 but not in 2026.
        assertFalse(OrgGroupService.exists(100003L, JUNE_2026));
        assertEquals(Collections.singletonList(100003L), OrgGroupService.getOrgIds(100003L, null, JUNE_2026));
        // With no group, the registered division comes back as "0" and no tax main is found.
        assertEquals("0", OrgGroupService.getRegisteraddressId("100003", "2026-04-01", "2026-06-30"));
        assertNull(OrgGroupService.loadTaxMainByOrgId("100003"));
    }
}
