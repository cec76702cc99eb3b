package kd.eafc.aruse.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.aruse.common.enuz.XbrlEnum;
import kd.eafc.aruse.model.invoicerel.EafcAlyInvOrdinaryEntity;
import kd.eafc.aruse.servicehelper.AnalysisInvHelper;
import org.junit.jupiter.api.Test;

/** Library calls of the pilot side: PilotUtil's tab-type-tag map, XbrlEnum.checkFileName, AnalysisInvHelper's refusal. */
class PilotUtilTest {

    @Test
    void invoiceTypesMapToTheirPackageTags() {
        DataStore.reset();
        List<Long> ids = new ArrayList<>();
        for (String number : new String[]{"1", "2", "25", "9", "10", "12"}) {
            DynamicObject type = BusinessDataServiceHelper.newDynamicObject("bd_invoicetype");
            type.set("number", number);
            SaveServiceHelper.save(new DynamicObject[]{type});
            ids.add((Long) type.getPkValue());
        }
        PilotUtil util = new PilotUtil();
        assertEquals(ids.subList(0, 5), util.getAllInvId());
        String[] tags = {"inv_ord", "inv_spcl", "ntrev_gpm", "rai", "atr"};
        for (int i = 0; i < tags.length; i++) {
            assertEquals(tags[i], util.getPilotInvById(ids.get(i)));
        }
        assertThrows(NoSuchElementException.class, () -> util.getPilotInvById(ids.get(5)));
    }

    @Test
    void fileNamesAreCheckedByTheirLogo() {
        assertTrue(XbrlEnum.checkFileName("inv_ord_001.xml"));
        assertTrue(XbrlEnum.checkFileName("bkrs_2024.xml"));
        assertFalse(XbrlEnum.checkFileName("voucher_1.xml"));
    }

    @Test
    void helperRefusesATypeWithoutModelClass() {
        assertThrows(KDBizException.class, () -> new AnalysisInvHelper(XbrlEnum.BKER_RECEIVER));
        assertThrows(KDBizException.class, () -> new AnalysisInvHelper(XbrlEnum.INV_SPCL_RECEIVER));
        assertTrue(new AnalysisInvHelper(XbrlEnum.INV_ORD_RECEIVER).getAlsEntity() instanceof EafcAlyInvOrdinaryEntity);
    }
}
