package kd.eafc.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.watermark.WaterMark;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Shared helpers of the archive application: guest links, field lists of an entity, SQL text
 * pieces, month bounds, stack traces, file-service folders and watermark settings.
 */
public class EafcUtil {

    /**
     * Link that opens the bill {@code pkId} of {@code formId} read-only for a guest, e.g.
     * {@code http://host/ierp/index.html?formId=eafc_aruse_borrow_apply&pkId=1&userId=guest}.
     * The base is {@code domain} (any page or query part it already carries is dropped, so a
     * stored link gives the same link again), or the client context path when domain is blank.
     * The {@code userId} parameter is what makes the form open in guest view.
     */
    public static String getGuestUrl(String domain, String formId, String pkId) {
        String base = domain;
        if (StringUtil.isBlank(base) && RequestContext.get() != null) {
            base = RequestContext.get().getClientFullContextPath();
        }
        base = base == null ? "" : base.trim();
        int cut = base.indexOf('?');
        base = cut < 0 ? base : base.substring(0, cut);
        if (base.endsWith("index.html")) {
            base = base.substring(0, base.length() - "index.html".length());
        }
        if (!base.isEmpty() && !base.endsWith("/")) {
            base = base + "/";
        }
        return base + "index.html?formId=" + formId + "&pkId=" + pkId + "&userId=guest";
    }

    /**
     * Comma-separated select list of every header field of the entity and of every field of its
     * entries ({@code entry.field}); when entry names are given, only those entries are listed.
     */
    public static String getAllFieldSql(String entityName, String... entryNames) {
        List<String> entries = Arrays.asList(entryNames);
        List<String> fields = new ArrayList<>();
        for (IDataEntityProperty prop : EntityMetadataCache.getDataEntityType(entityName).getProperties()) {
            if (!(prop instanceof EntryProp)) {
                fields.add(prop.getName());
            } else if (entries.isEmpty() || entries.contains(prop.getName())) {
                for (IDataEntityProperty entryProp : ((EntryProp) prop).getDynamicCollectionItemPropertyType().getProperties()) {
                    fields.add(prop.getName() + "." + entryProp.getName());
                }
            }
        }
        return String.join(",", fields);
    }

    /**
     * Adds every field key of the entity to the fields loaded for an operation: header fields,
     * entry keys and the fields of every entry.
     */
    public static void addFields(PreparePropertysEventArgs e, MainEntityType billEntityType) {
        addFields(e.getFieldKeys(), billEntityType);
    }

    private static void addFields(List<String> keys, DynamicObjectType type) {
        for (IDataEntityProperty prop : type.getProperties()) {
            if (!keys.contains(prop.getName())) {
                keys.add(prop.getName());
            }
            if (prop instanceof EntryProp) {
                addFields(keys, ((EntryProp) prop).getDynamicCollectionItemPropertyType());
            }
        }
    }

    /**
     * Full stack trace of the throwable as text; null gives "".
     */
    public static String collectExceptionStackMsg(Throwable e) {
        if (e == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Joins the values with "," and no quotes, for SQL such as {@code in (1001,1002)}.
     */
    public static String convertSetToStringNoDex(Collection<?> values) {
        return values.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    /**
     * Select list in which every {@code alias.column} gets the label {@code alias_column}, e.g.
     * {@code bsb.fid bsb_fid,inv.fid inv_fid}; repeated fields are listed once.
     */
    public static String convertSqlField(String... fields) {
        return new LinkedHashSet<>(Arrays.asList(fields)).stream()
                .map(field -> field + " " + field.replace('.', '_'))
                .collect(Collectors.joining(","));
    }

    /**
     * First instant (00:00:00.000) of the date's month and its last (23:59:59.999 of the last day).
     */
    public static Date[] getStartAndEndDateByMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date start = calendar.getTime();
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        return new Date[]{start, calendar.getTime()};
    }

    /**
     * Tenant folder of the attachment file service for the given kind of files, ending with "/":
     * {@code /EAFC/FR/<tenant>/<subDir>/}.
     */
    public static String getInvoiceDir(String subDir) {
        return "/EAFC/FR/" + RequestContext.get().getTenantCode() + "/" + subDir + "/";
    }

    /**
     * Watermark configured for the form: the global parameter ({@code eafc_global_params}) whose
     * key is the form id holds the watermark text. Without one the text stays empty and the
     * caller's user and remark make up the watermark.
     */
    public static WaterMark getWaterMarkInfoFromSetting(String formId) {
        DynamicObject setting = BusinessDataServiceHelper.loadSingleFromCache("eafc_global_params",
                new QFilter[]{new QFilter("eafc_configkey", "=", formId)});
        WaterMark waterMark = new WaterMark();
        waterMark.setText(setting == null ? "" : setting.getString("eafc_configvalue"));
        return waterMark;
    }
}
