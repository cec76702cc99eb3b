/*
 * Lets the user pair, row by row in "entryentity", a field of the chosen third-level category's
 * bill with an "eafc_cus_" field on the borrow application's "eafc_entry_cb" entry. Clicking
 * either field-name box first checks that "fpy_business_type" is set, then opens a modal picker.
 * The clicked row index travels to the picker as CUS_CURRENT_ROW and comes back in the return
 * data, so closedCallBack writes the choice into that same row. The target picker needs the row's
 * source field first, because target candidates are filtered by the source property's type and by
 * targets already used on other rows.
 */
package kd.eafc.aruse.formplugin.borrow;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.TextEdit;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.util.MetadataUtil;
import kd.eafc.common.util.StringUtil;

public class BorrowFieldRelationFormPlugin extends AbstractCommonFormPlugin implements RowClickEventListener,
        HyperLinkClickListener {
    /**
     * Action ids that closedCallBack compares to tell which picker closed: the source-field picker
     * or the target-field picker.
     */
    private static final String CLOSE_BACK_CUSTOM_SRC = "CLOSE_BACK_CUSTOM_SRC";//三级门类字段返回
    private static final String CLOSE_BACK_CUSTOM_TAR = "CLOSE_BACK_CUSTOM_TAR";//借阅单字段返回

    /**
     * 注册事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without these click listeners, clicking the two text boxes would not reach click() and
        // no picker would open.
        TextEdit srcFieldName = this.getControl("fpy_src_fieldname");
        TextEdit tarFieldName = this.getControl("fpy_tar_fieldname");
        // 添加单击事件(必须)
        srcFieldName.addClickListener(this);
        tarFieldName.addClickListener(this);
    }

    /**
     * Returns a new empty list on every call.
     */
    protected List<String> getListenerCustomKeys() {
        return new ArrayList<>();
    }

    public void hyperLinkClick(HyperLinkClickEvent evt) {
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Read before branching so the picker, and later its return data, refer to the row that
        // was current at click time.
        int currentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        if ("fpy_src_fieldname".equals(key) || "fpy_tar_fieldname".equals(key)) {
            //选择字段前，确认所属门类是否为空
            DynamicObject businessType = (DynamicObject) this.getModel().getValue("fpy_business_type");
            // openAttributePage reads the category's "eafc_billid" without a null check, so this
            // guard must run first.
            if (businessType == null) {
                getView().showTipNotification("配置前先选择三级门类!");
                return;
            }
            if ("fpy_src_fieldname".equals(key)) {
                // 打开属性页面
                openAttributePage("fpy_src_fieldname", currentRowIndex);
            } else if ("fpy_tar_fieldname".equals(key)) {
                openAttributePage("fpy_tar_fieldname", currentRowIndex);
            }
        }
    }

    /**
     * 打开字段选取界面
     * @param attributeType
     * @param rowIndex
     */
    private void openAttributePage(String attributeType, int rowIndex) {
        //设置受字段参数
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // Stored as a string; closedCallBack reads it back with Integer.parseInt, so the picker
        // has to return it unchanged.
        parameter.setCustomParam("CUS_CURRENT_ROW", String.valueOf(rowIndex));
       //获取门类ID
        DynamicObject businessType = (DynamicObject) this.getModel().getValue("fpy_business_type");
        // "eafc_billid" is the entity form id whose metadata supplies the source fields and their
        // property types.
        String busFormId = businessType.getString("eafc_billid");
       //获取门类的元数据
        MainEntityType busFormDt = EntityMetadataCache.getDataEntityType(busFormId);
        if ("fpy_tar_fieldname".equals(attributeType)) {
            //获取源字段的字段编码
            String srcFieldNum = (String) this.getModel().getValue("fpy_src_fieldnum", rowIndex);
            String srcFieldName=(String) this.getModel().getValue("fpy_src_fieldname",rowIndex);
            // The row's stored source field number is resolved against the category metadata. No
            // source chosen yet, or a number that no longer resolves, gives null and stops here.
            DynamicProperty srcProperty =MetadataUtil.getDynamicPropertyByField(busFormDt, srcFieldNum);
            if (srcProperty == null) {
                getView().showTipNotification("请先选择源字段!");
                return;
            }
            // Only target fields whose property class matches this one are offered.
            Class<?> srcPropType=srcProperty.getPropertyType();
            parameter.setCaption("借阅单字段");
            parameter.setCustomParam("CUS_TYPE","BORROW_FIELD_TAR_REL_FORM");
            MainEntityType borrowApplyMeta = EntityMetadataCache.getDataEntityType("eafc_aruse_borrow_apply");
            EntryProp cusEntryProp = (EntryProp)borrowApplyMeta.getProperty("eafc_entry_cb");
            DynamicObjectType entryType = cusEntryProp.getDynamicCollectionItemPropertyType();
            DataEntityPropertyCollection entityProperties = entryType.getProperties();
            //用于过滤所有已选择过的字段
            List<String> existList = new ArrayList<>();
            //获取分录行数
            int entrySize = getModel().getEntryRowCount("entryentity");

            // Collects the target numbers of every other row so that a target field is offered to
            // only one row; the edited row is left out so its own choice stays selectable.
            // Example: with 3 rows and row 1 being edited, the values of rows 0 and 2 are
            // collected, including null for an empty row.
            for(int i =0;i<entrySize;i++){
                String tmpVal = (String)getModel().getValue("fpy_tar_fieldnum",i);
                //当为同本身那一行不需要排除
                if(i!=rowIndex){
                    existList.add(tmpVal);
                }
            }
            JSONArray jsonArray = new JSONArray();
            for (IDataEntityProperty prop : entityProperties) {
                String name = prop.getName();
                String displayName = prop.getDisplayName() == null ? "" : prop.getDisplayName().getLocaleValue();
                // Built-in id, sequence and entity-id properties are never mapping targets.
                if ("id".equals(name)||"seq".equals(name)||"entityid".equals(name)) {
                    continue;
                }
                if("multilanguagetext".equals(name)){
                    continue;
                }
                //去掉名字为空的
                if(StringUtil.isBlank(displayName)){
                    continue;
                }
                Class<?> tarPropType =prop.getPropertyType();
                //名字不为eafc_cus_开头的跳过
                if(!name.startsWith("eafc_cus_")){
                    continue;
                }
                //过滤掉类型不同的
                boolean typeMismatch = false;
                // Exact class comparison, so for example an Integer source and a Long target count
                // as a mismatch.
                if(srcPropType!=prop.getPropertyType()){
                    typeMismatch = true;
                }
                //当为多语言
                if(srcPropType==ILocaleString.class&&String.class==tarPropType){
                    typeMismatch = false;
                }
                //当类型不一样或者list为相同的字段时跳过
                if(typeMismatch||existList.contains(name)){
                    continue;
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("displayName", displayName);
                jsonObject.put("number", name);
                jsonArray.add(jsonObject);
            }
            // Candidates go to the picker as a JSON array of {displayName, number} objects; the
            // picker returns the choice as "name" and "number".
            parameter.setCustomParam("CUS_TYPE_1",jsonArray);
            //获取属性表单
            parameter.setFormId("fpy_base_codelist_dyui");
            //设置弹窗关闭事件
            parameter.setCloseCallBack(new CloseCallBack(this, CLOSE_BACK_CUSTOM_TAR));
            //弹出属性表单
            getView().showForm(parameter);
        }else if("fpy_src_fieldname".equals(attributeType)){
            parameter.setCaption("选择字段");
            // The localized display name of the category bill is used as the picker caption.
            String localeValue = busFormDt.getDisplayName().getLocaleValue();
            //获取属性表单
            parameter.setFormId("eafc_coderule_attr");
            parameter.setCustomParam("CUS_TYPE","BORROW_FIELD_SRC_REL_FORM");
            // Unlike the target picker, this one gets only the category form id and builds its own
            // field list from it.
            parameter.setCustomParam("CUS_TYPE_1", busFormId);
            // Set after "选择字段", so the category name is the caption the user sees.
            parameter.setCaption(localeValue);
            //设置弹窗关闭事件
            parameter.setCloseCallBack(new CloseCallBack(this, CLOSE_BACK_CUSTOM_SRC));
            //弹出属性表单
            getView().showForm(parameter);
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        evt.getItemKey();
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();// 关闭弹窗标识
        if (CLOSE_BACK_CUSTOM_SRC.equals(actionId)) {
            // Unchecked cast; the keys read below must match what each picker puts into its return
            // map.
            Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
            // The return data is null when the picker is closed without a choice, and the row is
            // then left unchanged.
            if (returnData == null) {
                return;
            }

            int currentRow = Integer.parseInt((String) returnData
                    .get("CUS_CURRENT_ROW"));
            String valueatribute = (String) returnData.get("valueatribute");//编码
            String valueatributeshow = (String) returnData.get("valueatributeshow");//名称
            String displayText = (String) returnData.get("displayText");//名称加编码
            // Choosing a source fills three cells. The column name "fpy_tar_colname" defaults to
            // the same display text, and "fpy_src_fieldnum" is the value the next target pick
            // resolves against the category metadata.
            this.getModel().setValue("fpy_src_fieldname", displayText, currentRow);
            this.getModel().setValue("fpy_src_fieldnum", valueatribute, currentRow);
            this.getModel().setValue("fpy_tar_colname",displayText,currentRow);
        }else if(CLOSE_BACK_CUSTOM_TAR.equals(actionId)){
            // Same null check as the source branch, for a target picker closed without a choice.
            Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
            if (returnData == null) {
                return;
            }

            int currentRow = Integer.parseInt((String) returnData.get("CUS_CURRENT_ROW"));
            String name = (String) returnData.get("name");
            String number = (String) returnData.get("number");
            // The stored "fpy_tar_fieldnum" is what the next target pick reads to keep this field
            // out of other rows' candidates.
            this.getModel().setValue("fpy_tar_fieldname", name, currentRow);
            this.getModel().setValue("fpy_tar_fieldnum",number,currentRow);
        }

    }

}
