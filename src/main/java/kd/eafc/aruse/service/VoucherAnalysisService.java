/*
 * Declares a single operation that analyses an XBRL source whose expected shape depends on the
 * given XbrlEnum.
 */
package kd.eafc.aruse.service;

import java.sql.SQLException;

import kd.eafc.aruse.common.enuz.XbrlEnum;

public interface VoucherAnalysisService{
   void analysisXml(Object xbrlObj,XbrlEnum xbrlEnuz)
            throws SQLException, NoSuchFieldException, IllegalAccessException;
}
