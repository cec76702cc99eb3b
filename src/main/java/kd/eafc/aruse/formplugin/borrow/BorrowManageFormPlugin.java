/*
 * Drives a borrow-management form that shows what a borrow application lists and lets the user
 * open the borrowed records. On binding, it finds the application with the same borrow number,
 * copies that application's file, volume or cb entry rows into this form, then fills shelf
 * location, box number and return flags from the stored archive records. The borrow way field
 * ("1", "2" or "3") picks which entry is read and which entity is queried; way "3" also needs a
 * field-mapping config for its business type before its panel is shown. Hyperlinks on the entry
 * grids open detail pages only while the bill status is approved or due, and some of those pages
 * get a watermark built from the creator, borrower and reason.
 */
package kd.eafc.aruse.formplugin.borrow;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.aruse.common.enuz.BorrowStatusEnum;
import kd.eafc.common.constant.aruse.EafcAruseBorrowApplyConstant;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.formshow.BorrowApplyViewUtil;
import kd.eafc.common.util.formshow.FormShowUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts as two listeners at once: registerListener attaches it for row clicks on the volume grid
 * and for hyperlink clicks on the other grids. entryRowClick and hyperLinkClick therefore receive
 * events only from grids registered there, and both read their state from this form's model rather
 * than from any field of the plugin.
 */
public class BorrowManageFormPlugin extends AbstractCommonFormPlugin implements HyperLinkClickListener, RowClickEventListener {
    /**
     * Sets the cb panel's visibility before data is bound. Borrow way "3" hands the decision to
     * codeShowForm, which shows the panel only when a usable field mapping exists for the business
     * type. Any other way, including a null value, hides eafc_flexpanelap_cb outright.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String borrowWay = (String) this.getModel().getValue("eafc_borrow_way");
        if("3".equals(borrowWay)) {
            codeShowForm();
        }else{
            getView().setVisible(false, new String[]{"eafc_flexpanelap_cb"});
        }
    }
	/**
     * 编码页签展示
     */
    private void codeShowForm() {
        //借阅方式
        String borrowWay = (String) this.getModel().getValue("eafc_borrow_way");
        // The business type number is the key for the mapping config lookup. When it is blank the
        // method returns at once and leaves the panel's visibility exactly as it was before the
        // call.
        String businessNum = (String) this.getModel().getValue("eafc_borrow_way_type");
        if (StringUtil.isBlank(businessNum)) return;
        BorrowApplyViewUtil viewUtil = new BorrowApplyViewUtil(this.getModel(), this.getView());
        if("3".equals(borrowWay)) {
            //业务字段分类
            DynamicObject[] aruBorrowDyObjs = BusinessDataServiceHelper.load(
                    "fpy_aru_borrow_fieldrel", "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,entryentity.id,entryentity.modifierfield,entryentity.modifydatefield,entryentity.fpy_src_fieldname,entryentity.fpy_tar_fieldname,entryentity.fpy_src_fieldnum,entryentity.fpy_tar_fieldnum,entryentity.fpy_tar_colname,fpy_business_type",
                    new QFilter[] {new QFilter("fpy_business_type.number", "=", businessNum)});
            // No mapping config for this type: the user gets a tip and eafc_borrow_way_type is
            // cleared, so the form no longer points at a type that has no mapping. The panel is
            // not shown on this path.
            if (aruBorrowDyObjs.length == 0) {
                this.getView().showTipNotification("当前分类没配置映射表 ,请配置");
                this.getModel().setValue("eafc_borrow_way_type", null);
                return;
            }
            // When several configs match the business type, only the first one returned by the
            // load is used; its entryentity rows are the mapping that decides what the cb entry
            // displays.
            if (aruBorrowDyObjs.length > 0) {
                DynamicObject aruBorrowDyObj = aruBorrowDyObjs[0];
                DynamicObjectCollection objectCollection = aruBorrowDyObj.getDynamicObjectCollection("entryentity");
                // A config that exists but has no mapping rows is handled like a missing config:
                // tip, type field cleared, panel left as it was.
                if (objectCollection.isEmpty()) {
                    this.getView().showTipNotification("当前分类的配置表没有配置映射关系 ,请配置");
                    this.getModel().setValue("eafc_borrow_way_type", null);
                    return;
                }
                // The panel is made visible only after a non-empty mapping has been found. The
                // mapping rows then go to the view helper, which was built from this same model
                // and view, so it acts on the grid shown in this form.
                this.getView().setVisible(true, new String[] { "eafc_flexpanelap_cb"});
                //设置列表显示
                viewUtil.customFieldVisible(objectCollection);
            }
        }else{
            this.getView().setVisible(false, new String[] { "eafc_flexpanelap_cb"});
        }
    }
    
    /**
     * Attaches listeners to the entry grids by key. Any key that yields no control on this form is
     * skipped, so the method runs unchanged whichever of these grids the layout contains.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The volume grid gets a row-click listener instead of a hyperlink listener. Clicking one
        // of its rows reaches entryRowClick, which opens that volume's file list in the child
        // panel.
        EntryGrid grid = this.getControl("eafc_eafc_entryentity");
        if (grid != null) {
            grid.addRowClickListener(this);
        }
        // The remaining grids all share one hyperlink handler. hyperLinkClick switches on the
        // clicked field name rather than on the grid, so field keys must stay unique across these
        // grids for each link to reach its own case.
        EntryGrid entryGrid = this.getControl("eafc_entryentity");
        if (entryGrid != null) {
            entryGrid.addHyperClickListener(this);
        }
        EntryGrid entryGridPZ = this.getControl("eafc_entry_pz");
        if (entryGridPZ != null) {
            entryGridPZ.addHyperClickListener(this);
        }
        EntryGrid entryGridDJ = this.getControl("eafc_entry_dj");
        if(entryGridDJ != null){
            entryGridDJ.addHyperClickListener(this);
        }
        EntryGrid entryGridFP = this.getControl("eafc_entry_fp");
        if(entryGridFP != null){
            entryGridFP.addHyperClickListener(this);
        }
        EntryGrid entryGridHD = this.getControl("eafc_entry_yhhd");
        if(entryGridHD != null){
            entryGridHD.addHyperClickListener(this);
        }
        EntryGrid entryGridXJRJ = this.getControl("eafc_entry_xjrj");
        if(entryGridXJRJ != null){
            entryGridXJRJ.addHyperClickListener(this);
        }
        EntryGrid entryGridYHCK = this.getControl("eafc_entry_yhck");
        if(entryGridYHCK != null){
            entryGridYHCK.addHyperClickListener(this);
        }
        EntryGrid entryGridGDZC = this.getControl("eafc_entry_gdzc");
        if(entryGridGDZC != null){
            entryGridGDZC.addHyperClickListener(this);
        }
        EntryGrid entryGridNB = this.getControl("eafc_entry_nb");
        if(entryGridNB != null){
            entryGridNB.addHyperClickListener(this);
        }
        EntryGrid entryGridBNB = this.getControl("eafc_entry_bnb");
        if(entryGridBNB != null){
            entryGridBNB.addHyperClickListener(this);
        }
        EntryGrid entryGridJB = this.getControl("eafc_entry_jb");
        if(entryGridJB != null){
            entryGridJB.addHyperClickListener(this);
        }
        EntryGrid entryGridYB = this.getControl("eafc_entry_yb");
        if(entryGridYB != null){
            entryGridYB.addHyperClickListener(this);
        }
        EntryGrid entryGridCb = this.getControl("eafc_entry_cb");
        if (entryGridCb != null) {
            entryGridCb.addHyperClickListener(this);
        }
    }
    
    /**
     * Binding writes many model values: the return-day count, copied entry rows, locations, box
     * numbers and return flags. Switching the check off keeps those writes from being weighed as
     * user changes when the form closes.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
    	super.beforeClosed(e);
    	//关闭前不判断数据是否变化
    	e.setCheckDataChange(false);
    }
    
    /**
     * Fills the form after binding in a fixed order: return days first, then the upstream
     * application by borrow number, then the entry rows chosen by borrow way together with their
     * storage data, and last, for the volume way only, the file list of the first volume. Each
     * branch returns early on empty data, so later steps in that branch are skipped while earlier
     * writes stay in place.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String borrowWay = (String) this.getModel().getValue("eafc_borrow_way");
        String borrowNo = (String) this.getModel().getValue("eafc_borrow_no");
        Date returnDate = (Date) this.getModel().getValue("eafc_return_date");
        // Written before the application lookup, so fpy_return_days holds the DateUtils.compare
        // result of the return date against the current time even when no application is found
        // below.
        this.getModel().setValue("fpy_return_days", DateUtils.compare(returnDate,new Date()));
        // 单据编号,获取上游的单据
        QFilter[] borrowApplyQf = new QFilter("eafc_borrow_no", "=", borrowNo).toArray();
        // The existence check guards loadSingle: with no matching application the user gets a tip
        // and the method returns, so no rows are copied and the volume file list is not opened.
        boolean exists = QueryServiceHelper.exists("eafc_aruse_borrow_apply", borrowApplyQf);
        if(!exists) {
            this.getView().showTipNotification("上游的借阅申请单单号找不到,无法显示分录信息");
            return;
        }
        // getAllFieldSql is given the three entry keys so the load brings in the header together
        // with the file, volume and cb entries; saveItem can then copy from whichever entry the
        // application's own borrow way selects.
        DynamicObject borrowApply = BusinessDataServiceHelper.loadSingle("eafc_aruse_borrow_apply",
                EafcUtil.getAllFieldSql("eafc_aruse_borrow_apply", new String[]{"eafc_entryentity", "eafc_eafc_entryentity", "eafc_entry_cb"}),
                borrowApplyQf);
        // Way "1" works on eafc_entryentity and enriches its rows from eafc_base_bill. An empty
        // source entry returns before any copy, so this form's entry keeps the rows it was bound
        // with. saveItemByIds chooses the entry from the application's borrow way, not from this
        // form's field.
        if("1".equals(borrowWay)) {
            // 档案主表
            DynamicObjectCollection applyEntry = borrowApply.getDynamicObjectCollection("eafc_entryentity");
            if(applyEntry.isEmpty()) {
                return;
            }
            // 保存item
            saveItemByIds(borrowApply);
            // 获取分录
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("eafc_entryentity");
            // Relation ids are gathered into a set, so duplicate file rows cost a single lookup.
            // The ids are the ones saveItem copied from the application rows into
            // eafc_relation_fid1.
            Set<Long> relationFids = entryEntity.stream().map(item->item.getLong("eafc_relation_fid1")).collect(Collectors.toSet());
            if (relationFids.isEmpty()) {
                return;
            }
            // One batch query covers every row, asking only for the id, shelf location, box number
            // and storage status. The add methods further down instead load a base bill per row.
            Map<Object, DynamicObject> baseBillMap = QueryUtil.loadToMap(new QFilter[] { new QFilter("id", "in", relationFids) },
                "eafc_base_bill", "id,eafc_shelf_location_obj,eafc_box_no,fpy_storage_status");
            if(baseBillMap.isEmpty()) {
                return;
            }
            // Rows are walked by index so each result can be written back to the same row. Each
            // relation id is read as a String and parsed to Long, so a blank or non-numeric value
            // throws NumberFormatException and stops the loop at that row.
            int entryRowCount = this.getModel().getEntryRowCount("eafc_entryentity");
            for (int i = 0; i < entryRowCount; i++) {
                Long relFid = Long.parseLong((String) this.getModel().getValue("eafc_relation_fid1",i));
                DynamicObject baseBill = baseBillMap.get(relFid);
                // A row whose id has no record in the map keeps whatever location, box and return
                // values saveItem copied for it.
                if(null != baseBill){
                    DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                    if(null != location){
                        this.getModel().setValue("eafc_location_file", location.get("name"), i);
                    }
                    this.getModel().setValue("eafc_box_no_file", baseBill.get("eafc_box_no"), i);
                    // The return flag is derived from the storage status: a status of 1 gives "否",
                    // and any other value, such as 0 or 2, gives "是". The same rule is used for
                    // every entry in this class.
                    this.getModel().setValue("eafc_has_return_file",
                            1 == baseBill.getInt("fpy_storage_status")?"否":"是", i);
                }
            }
        }else if("2".equals(borrowWay)) {
            // 上游申请单的卷宗分录
            DynamicObjectCollection applyEntry = borrowApply.getDynamicObjectCollection("eafc_eafc_entryentity");
            // fillLocation labels the whole if statement. A break to that label jumps to the first
            // statement after it, the volume display, while a return would end afterBindData and
            // skip that display.
            fillLocation:
            if(!applyEntry.isEmpty()) {
                // 包含item的分录
                saveItemByIds(borrowApply);
                // 获取分录
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("eafc_eafc_entryentity");
                // Emptiness is tested with nested ifs rather than early returns for the same
                // reason: every exit from this branch must still reach the first-volume display
                // further down.
                if(!entryEntity.isEmpty()) {
                    // 获取上游对象的id,批量查询
                    Set<Long> relationFids = entryEntity.stream().map(item->item.getLong("eafc_relation_fid2")).collect(Collectors.toSet());
                    if (!relationFids.isEmpty()) {
                        // Volume records store their box number under eafc_boxnumber, not
                        // eafc_box_no as base bills do, so the field list and the setValue below
                        // both use that name.
                        Map<Object, DynamicObject> baseBillMap = QueryUtil.loadToMap(new QFilter[] { new QFilter("id", "in", relationFids) },
                            "eafc_volume", "id,eafc_shelf_location_obj,eafc_boxnumber,fpy_storage_status");
                        // If none of the volumes is found, no row gets location or box values; the
                        // first volume is still shown below.
                        if(baseBillMap.isEmpty()) {
                            break fillLocation;
                        }
                        int entryRowCount = this.getModel().getEntryRowCount("eafc_eafc_entryentity");
                        for (int i = 0; i < entryRowCount; i++) {
                            // eafc_relation_fid2 is also the value showVolumeInFileList reads to
                            // open the files of a volume, so this column serves both the lookup
                            // here and the later display.
                            Long relFid = Long.parseLong((String) this.getModel().getValue("eafc_relation_fid2",i));
                            DynamicObject baseBill = baseBillMap.get(relFid);
                            if(null != baseBill){
                                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                                if(null != location){
                                    this.getModel().setValue("eafc_location_volume", location.get("name"), i);
                                }
                                this.getModel().setValue("eafc_box_no_volume", baseBill.get("eafc_boxnumber"), i);
                                this.getModel().setValue("eafc_has_return_volume",
                                        1 == baseBill.getInt("fpy_storage_status")?"否":"是", i);
                            }
                        }
                    }
                }
            }
        }else if("3".equals(borrowWay)) {
	        // 业务分类编码
	        String businessNum = (String) this.getModel().getValue("eafc_borrow_way_type");
	        // 上游申请单的分录
            DynamicObjectCollection applyEntry = borrowApply.getDynamicObjectCollection("eafc_entry_cb");
            // Way "3" reads the cb entry. The business type number picks the entity queried
            // afterwards: "FP" uses eafc_invoice, and any other value, including null, uses
            // eafc_base_bill. An empty source entry returns before anything is copied.
            if(applyEntry.isEmpty()) {
                return;
            }
            // 包含item的分录
            saveItemByIds(borrowApply);
            // 获取分录
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("eafc_entry_cb");
            // After the copy, an empty target entry leaves nothing to enrich, so the method
            // returns.
            if(entryEntity.isEmpty()) {
                return;
            }
            // 获取上游对象的id,批量查询
            Set<Long> relationFids = entryEntity.stream().map(item->Long.parseLong(item.getString("eafc_relation_fid_cb"))).collect(Collectors.toSet());
            // The ids are parsed inside the stream, so every row must carry a numeric
            // eafc_relation_fid_cb; a blank value throws before this check is reached.
            if (relationFids.isEmpty()) {
                return;
            }
            // The non-invoice path repeats the way "1" enrichment but writes the _cb fields,
            // reading location, box number and storage status from the base bill.
            if (!"FP".equals(businessNum)) {
            	// 如果是不是发票
	            Map<Object, DynamicObject> baseBillMap = QueryUtil.loadToMap(new QFilter[] { new QFilter("id", "in", relationFids) },
			            "eafc_base_bill", "id,eafc_shelf_location_obj,eafc_box_no,fpy_storage_status");
            if(baseBillMap.isEmpty()) {
                return;
            }
            int entryRowCount = this.getModel().getEntryRowCount("eafc_entry_cb");
            for (int i = 0; i < entryRowCount; i++) {
                Long relFid = Long.parseLong((String) this.getModel().getValue("eafc_relation_fid_cb",i));
                DynamicObject baseBill = baseBillMap.get(relFid);
                if(null != baseBill){
                    DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                    if(null != location){
                        this.getModel().setValue("eafc_location_cb", location.get("name"), i);
                    }
                    this.getModel().setValue("eafc_box_no_cb", baseBill.get("eafc_box_no"), i);
                    this.getModel().setValue("eafc_has_return_cb",
                            1 == baseBill.getInt("fpy_storage_status")?"否":"是", i);
                }
            }
            }else{
            	// 如果是发票
            	Map<Object, DynamicObject> baseBillMap = QueryUtil.loadToMap(new QFilter[] { new QFilter("id", "in", relationFids) },
            			"eafc_invoice", "id,eafc_shelf_location_obj");
            	// The invoice path asks only for shelf location. Box number and return flag keep
            	// the values copied from the application, and an empty map returns without
            	// touching any row.
            	if(baseBillMap.isEmpty()) {
            		return;
	            }
            	int entryRowCount = this.getModel().getEntryRowCount("eafc_entry_cb");
	            for (int i = 0; i < entryRowCount; i++) {
		            Long relFid = Long.parseLong((String) this.getModel().getValue("eafc_relation_fid_cb",i));
		            DynamicObject baseBill = baseBillMap.get(relFid);
		            if(null != baseBill){
			            DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
			            if(null != location){
				            this.getModel().setValue("eafc_location_cb", location.get("name"), i);
			            }
		            }
	            }
            }
        }
        
        // 如果借阅方式为卷宗
        if("2".equals(borrowWay)){
            // After all branches, the volume way selects the first row and opens its files, so a
            // file list appears without a click. With no volume rows nothing is selected or
            // opened.
            int volumeCount = this.getModel().getEntryRowCount("eafc_eafc_entryentity");
            if(volumeCount>0){
                EntryGrid entryGrid = this.getControl("eafc_eafc_entryentity");
                // The grid selection and showVolumeInFileList both use row 0, so the highlighted
                // row and the file list shown belong to the same volume.
                entryGrid.selectRows(0);
                // 展示卷内文件
                showVolumeInFileList(0);
            }
        }
    }
    
    /**
     * Chooses the apply entry to copy by the apply's own borrow way. "1" copies the file entry and
     * "2" copies the volume entry. Any other value, including null, copies eafc_entry_cb.
     */
    private void saveItemByIds(DynamicObject borrowApply) {
        //获取借阅方式
        String borrowWay = borrowApply.getString("eafc_borrow_way");
        //业务分类
        DynamicObject businessObj = borrowApply.getDynamicObject("eafc_borrow_way_type");
        if("1".equals(borrowWay)){
            //档案主表
            borrowApply.getDynamicObjectCollection("eafc_entryentity");
            // The same entry key names both the source entry on the application and the target
            // entry on this form, because saveItem reads and writes through one key.
            saveItem(borrowApply, "eafc_entryentity");
        }else if("2".equals(borrowWay)){
            //卷宗主表
            borrowApply.getDynamicObjectCollection("eafc_eafc_entryentity");
            saveItem(borrowApply, "eafc_eafc_entryentity");
        }else {
            //单据列表
            borrowApply.getDynamicObjectCollection("eafc_entry_cb");
            saveItem(borrowApply, "eafc_entry_cb");
        }
    }
    
    /**
     * 保存item
     * @param borrowApply
     * @param entryId
     */
    private void saveItem(DynamicObject borrowApply, String entryId) {
        // An empty source returns before the target is cleared, so the form keeps the rows it
        // already had.
        DynamicObjectCollection entryDyCol = borrowApply.getDynamicObjectCollection(entryId);
        if(entryDyCol.isEmpty() ) return;
        //获取要赋值的字段
        DynamicObject entryFirst = entryDyCol.get(0);
        // The property list is taken from the first row's type. All rows of one entry collection
        // share that type, so the list serves every row in the loop.
        DynamicObjectType entryType = entryFirst.getDynamicObjectType();
        DataEntityPropertyCollection properties = entryType.getProperties();

        // The target collection is fetched before deleteEntryData only to read its type. That
        // type's property names decide which source fields have a place to go.
        DynamicObjectCollection borrowManageCol = this.getModel().getEntryEntity(entryId);
        // All target rows are created in one batch before any value is copied. rowIndexs[i] is the
        // row that receives source row i, so source order is kept. The entry is cleared first, so
        // binding again does not append the rows a second time.
        this.getModel().deleteEntryData(entryId);
        int[] rowIndexs = this.getModel().batchCreateNewEntryRow(entryId, entryDyCol.size());
        DynamicObjectType manageDyType = borrowManageCol.getDynamicObjectType();
        DataEntityPropertyCollection manageDyProps = manageDyType.getProperties();
        //赋值
        for (int i = 0; i < entryDyCol.size(); i++) {
            DynamicObject entry = entryDyCol.get(i);
            for (IDataEntityProperty prop : properties) {
                //借阅申请的字段名称
                String name = prop.getName();
                //借阅申请的分录字段值value
                Object entryVal = entry.get(name);
                //借阅管理的分录属性
                IDataEntityProperty manageProp = manageDyProps.get(name);
                //不是所有字段都有
                if (manageProp == null) {
                    continue;
                }
                //值是id的不需要复制会有脏数据  id or seq or id后缀
                if("id".equals(name) || "seq".equals(name) || name.endsWith("_id")){
                    continue;
                }
                // Properties with a blank alias are skipped as well. A field is copied only when
                // it exists in the target, is not an identity field and has an alias.
                String alias = prop.getAlias();
                //筛选掉 属性别名为空的字段
                if (StringUtil.isBlank(alias)) continue;
                this.getModel().setValue(name, entryVal, rowIndexs[i]);
            }
        }
    }
    
    /**
     * 展示卷内文件
     * @param rowIndex
     */
    private void showVolumeInFileList(int rowIndex) {
        // Reads the volume id from the given row and the form's borrow way. Only a non-blank id
        // under the volume way goes on to getCachePageId; its returned page id is not used here.
        String volumeId = (String) this.getModel().getValue("eafc_relation_fid2", rowIndex);
        String borrowWay = (String) this.getModel().getValue("eafc_borrow_way");
        //如果选择的是卷宗
        if(StringUtil.isNotBlank(volumeId) && EafcAruseBorrowApplyConstant.BorrowWay.VAR_2.getValue().equals(borrowWay)){
        	getCachePageId(volumeId);
        }
    }
    
    /**
     * 获取缓存中的pageId
     * @param volumeId
     * @return
     */
    public String getCachePageId(String volumeId) {
        // Child pages are cached by volume id. When a page is already cached for this volume, no
        // form is shown again; clicking volume A, then B, then A opens two pages, and the third
        // click finds A's page in the cache.
        String pageId = PageUtils.getChildPageIdCacheIfExist(this.getView(), volumeId);
        String batchNum = (String) this.getModel().getValue("eafc_borrow_no");
        // The bill status chooses the view mode passed to the child form, and the borrow number is
        // handed on only in the history mode.
        String status = (String)getModel().getValue("billstatus");
        if (StringUtils.isBlank(pageId)) {
            FormShowParameter lsp = new FormShowParameter();
            lsp.setFormId("eafc_voucher_tree_dyform");
            lsp.getOpenStyle().setShowType(ShowType.InContainer);
            // Statuses VAR_3, VAR_4 and VAR_5 open the history view and pass the borrow number as
            // CUS_BATCH_NUM. Any other status, including null, opens the plain volume view without
            // a batch number.
            if(EafcAruseBorrowApplyConstant.Billstatus.VAR_3.getValue().equals(status) || EafcAruseBorrowApplyConstant.Billstatus.VAR_4.getValue().equals(status) || EafcAruseBorrowApplyConstant.Billstatus.VAR_5.getValue().equals(status)){
                lsp.setCustomParam("CUS_TYPE", "CUS_TYPE_TREE_VOLUME_HISTORY_VIEW");
                lsp.setCustomParam("CUS_BATCH_NUM", batchNum);
            }else{
                lsp.setCustomParam("CUS_TYPE", "CUS_TYPE_TREE_VOLUME_VIEW");
            }
            // VAR_4 also passes the string "false" for CUS_VOLUME_LINE_VISIT; the other history
            // statuses do not set that parameter.
            if(EafcAruseBorrowApplyConstant.Billstatus.VAR_4.getValue().equals(status)){
                lsp.setCustomParam("CUS_VOLUME_LINE_VISIT", Boolean.FALSE.toString());
            }
            // The volume id is passed as a Long, so a non-numeric id throws here, before anything
            // is shown or cached.
            lsp.setCustomParam("CUS_ID", Long.parseLong(volumeId));
            lsp.setStatus(OperationStatus.EDIT);
            // 上下级页面,给定一个父的ID,往下挂载
            lsp.getOpenStyle().setTargetKey("eafc_advconchildpanelap1");
            // 标题显示
            lsp.setShowTitle(false);
            // 父类的样式需要权限
            lsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", getView().getEntityId());
            lsp.setHasRight(true);
            // 动态水印 控制
            putWaterMark(lsp);
            // The page id is read from the parameter after showForm and cached under the volume
            // id, so the next click on the same volume finds it and opens nothing new.
            this.getView().showForm(lsp);
            PageUtils.putChildPageIdCache(this.getView(), lsp.getPageId(), volumeId);
        }
        // Returns the id that was looked up before any form was shown. It is blank when this call
        // opened the page, and holds the cached id otherwise.
        return pageId;
    }
    
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Only the volume grid's key is handled, and it is the only grid given a row-click
        // listener in registerListener. The event's row index is zero-based and goes straight to
        // showVolumeInFileList as a model row index.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "eafc_eafc_entryentity":
                // 获取分录行数
                int rowIndex = evt.getRow();
                // 展示卷内文件
                showVolumeInFileList(rowIndex);
        } 
    }
    
    /**
     * 新增银行存款余额调节表
     * @param pkArray
     */
    private void addReconciliationItem(Object[] pkArray) {
        // Bank reconciliation records are loaded by primary key into eafc_entry_ye. A null or
        // empty result returns before any row is made. The other add methods follow the same steps
        // with their own entity, entry and field suffix.
        Map<Object, DynamicObject> eafcVolume = BusinessDataServiceHelper.loadFromCache(pkArray,
                "eafc_bank_reconciliatio");
        if(eafcVolume==null || eafcVolume.isEmpty()) return;
        // 创建分录对象并且保存关联ID
        StringBuilder idList = new StringBuilder();
        // Rows are created in one batch sized to the loaded map, and index[i] pairs the i-th map
        // value with a new row in the map's iteration order. The entry is not cleared first, so
        // these rows come after any rows already present.
        int[] index = this.getModel().batchCreateNewEntryRow("eafc_entry_ye", eafcVolume.size());
        int i = 0;
        for (DynamicObject value : eafcVolume.values()) {
            // 分录中填值
            this.getModel().setValue("eafc_arcorg_ye", value.get("eafc_arcorg"), index[i]);
            this.getModel().setValue("eafc_org_ye", value.get("org"), index[i]);
            this.getModel().setValue("eafc_book_type_ye", value.get("eafc_book_type"), index[i]);
            this.getModel().setValue("eafc_period_new_ye", value.get("eafc_period_new"), index[i]);
            this.getModel().setValue("eafc_biz_date_ye", value.get("eafc_biz_date"), index[i]);
            this.getModel().setValue("eafc_archivenum_ye", value.get("eafc_archivenum"), index[i]);
            this.getModel().setValue("eafc_bank_account_name_ye", value.get("eafc_bank_account_name"), index[i]);
            this.getModel().setValue("eafc_bank_account_ye", value.get("eafc_bank_account"), index[i]);
            this.getModel().setValue("eafc_eafc_opening_bank_ye", value.get("eafc_opening_bank"), index[i]);
            this.getModel().setValue("eafc_journal_balance_ye", value.get("eafc_journal_balance"), index[i]);
            this.getModel().setValue("eafc_statement_balance_ye", value.get("eafc_statement_balance"), index[i]);
            this.getModel().setValue("eafc_business_balance_ye", value.get("eafc_business_balance"), index[i]);
            this.getModel().setValue("eafc_diff_balance_ye", value.get("eafc_diff_balance"), index[i]);
            this.getModel().setValue("eafc_currency_ye", value.get("eafc_currency"), index[i]);
            this.getModel().setValue("eafc_register_ye", value.get("eafc_register"), index[i]);
            this.getModel().setValue("eafc_register_time_ye", value.getDate("eafc_register_time"), index[i]);
            // Location, box number and return flag come from a separate eafc_base_bill load that
            // uses this record's id. When no base bill has that id, these three fields stay unset
            // on the row.
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if(null != baseBill){
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if(null != location){
                    this.getModel().setValue("eafc_location_reco", location.get("name"), index[i]);
                }
                this.getModel().setValue("eafc_box_no_reco", baseBill.get("eafc_box_no"), index[i]);
                this.getModel().setValue("eafc_has_return_reco",
                    1 == baseBill.getInt("fpy_storage_status")?"否":"是", index[i]);
            }
            // 记录关联id
            this.getModel().setValue("eafc_relation_fid_ye", value.get("id"), index[i]);
            // Ids are joined with a trailing comma, and the last comma is removed after the loop.
            // For example, ids 7 and 9 give "7,9," and then "7,9". The map is non-empty at this
            // point, so a comma is always there to remove.
            idList.append(value.get("id")).append(",");
            i++;
        }
        idList.deleteCharAt(idList.lastIndexOf(","));
        // Setting the header field replaces its previous text, so after several add calls it holds
        // only the ids from the most recent one.
        this.getModel().setValue("eafc_relation_fid_lists", idList);
    }
    
    /**
     * 新增增值税纳税申报表源数据
     * @param pkArray
     */
    private void addTaxItem(Object[] pkArray) {
        // Tax declaration source records go into eafc_entry_sw by the same steps. The total
        // payable amount is written to eafc_total_payable_amount, which has no _sw suffix.
        Map<Object, DynamicObject> eafcVolume = BusinessDataServiceHelper.loadFromCache(pkArray,
                "eafc_tax_declaration_src");
        if(eafcVolume==null || eafcVolume.isEmpty()) return;
        // 创建分录对象并且保存关联ID
        StringBuilder idList = new StringBuilder();
        int[] index = this.getModel().batchCreateNewEntryRow("eafc_entry_sw", eafcVolume.size());
        int i = 0;
        for (DynamicObject value : eafcVolume.values()) {
            // 分录中填值
            this.getModel().setValue("eafc_arcorg_sw", value.get("eafc_arcorg"), index[i]);
            this.getModel().setValue("eafc_org_sw", value.get("org"), index[i]);
            this.getModel().setValue("eafc_book_type_sw", value.get("eafc_book_type"), index[i]);
            this.getModel().setValue("eafc_period_new_sw", value.get("eafc_period_new"), index[i]);
            this.getModel().setValue("eafc_archivenum_sw", value.get("eafc_archivenum"), index[i]);
            this.getModel().setValue("eafc_type_sw", value.get("eafc_type"), index[i]);
            this.getModel().setValue("eafc_eafc_tax_limit_sw", value.get("eafc_eafc_tax_limit"), index[i]);
            this.getModel().setValue("eafc_tax_period_sw", value.get("eafc_tax_period"), index[i]);
            this.getModel().setValue("eafc_tax_type_sw", value.get("eafc_tax_type"), index[i]);
            this.getModel().setValue("eafc_paid_amount_sw", value.get("eafc_paid_amount"), index[i]);
            this.getModel().setValue("eafc_payable_amount_sw", value.get("eafc_payable_amount"), index[i]);
            this.getModel().setValue("eafc_owed_amount_sw", value.get("eafc_owed_amount"), index[i]);
            this.getModel().setValue("eafc_total_payable_amount", value.get("eafc_total_payable_amount"), index[i]);
            this.getModel().setValue("eafc_declarer_sw", value.get("eafc_declarer"), index[i]);
            this.getModel().setValue("eafc_declare_status_sw", value.get("eafc_declare_status"), index[i]);
            this.getModel().setValue("eafc_pay_status_sw", value.get("eafc_pay_status"), index[i]);
            this.getModel().setValue("eafc_pay_date_sw", value.getDate("eafc_pay_date"), index[i]);
            this.getModel().setValue("eafc_defer_pay_apply_sw", value.get("eafc_defer_pay_apply"), index[i]);
            this.getModel().setValue("eafc_tax_code_sw", value.get("eafc_tax_code"), index[i]);
            this.getModel().setValue("eafc_tax_name_sw", value.get("eafc_tax_name"), index[i]);
            this.getModel().setValue("eafc_voucherorgnumber_sw", value.get("eafc_voucherorgnumber"), index[i]);
            this.getModel().setValue("eafc_voucherorgname_sw", value.get("eafc_voucherorgname"), index[i]);
            this.getModel().setValue("eafc_business_date_sw", value.getDate("eafc_business_date"), index[i]);
            this.getModel().setValue("eafc_register_sw", value.get("eafc_register"), index[i]);
            this.getModel().setValue("eafc_register_time_sw", value.getDate("eafc_register_time"), index[i]);
            // 记录关联id
            this.getModel().setValue("eafc_relation_fid_sw", value.get("id"), index[i]);
            // Storage data again comes from a per-row base bill load by this record's id, and is
            // written to the _tax fields.
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if(null != baseBill){
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if(null != location){
                    this.getModel().setValue("eafc_location_tax", location.get("name"), index[i]);
                }
                this.getModel().setValue("eafc_box_no_tax", baseBill.get("eafc_box_no"), index[i]);
                this.getModel().setValue("eafc_has_return_tax",
                    1 == baseBill.getInt("fpy_storage_status")?"否":"是", index[i]);
            }
            idList.append(value.get("id")).append(",");
            i++;
        }
        idList.deleteCharAt(idList.lastIndexOf(","));
        this.getModel().setValue("eafc_relation_fid_lists", idList);
    }
    
    /**
     * 新增对账单
     * @param pkArray
     */
    private void addStatementItem(Object[] pkArray) {
        // Bank statements go into eafc_entry_dzd, and their storage data is written to the
        // _stateme location, box and return fields.
        Map<Object, DynamicObject> eafcVolume = BusinessDataServiceHelper.loadFromCache(pkArray,
                "eafc_bank_statement");
        if(eafcVolume==null || eafcVolume.isEmpty()) return;
        // 创建分录对象并且保存关联ID
        StringBuilder idList = new StringBuilder();
        int[] index = this.getModel().batchCreateNewEntryRow("eafc_entry_dzd", eafcVolume.size());
        int i = 0;
        for (DynamicObject value : eafcVolume.values()) {
            // 分录中填值
            this.getModel().setValue("eafc_arcorg_dzd", value.get("eafc_arcorg"), index[i]);
            this.getModel().setValue("eafc_org_dzd", value.get("org"), index[i]);
            this.getModel().setValue("eafc_book_type_dzd", value.get("eafc_book_type"), index[i]);
            this.getModel().setValue("eafc_period_new_dzd", value.get("eafc_period_new"), index[i]);
            this.getModel().setValue("eafc_biz_date_dzd", value.getDate("eafc_biz_date"), index[i]);
            this.getModel().setValue("eafc_archivenum_dzd", value.get("eafc_archivenum"), index[i]);
            this.getModel().setValue("eafc_bank_account_dzd", value.get("eafc_bank_account"), index[i]);
            this.getModel().setValue("eafc_account_name_dzd", value.get("eafc_account_name"), index[i]);
            this.getModel().setValue("eafc_debit_amount_dzd", value.get("eafc_debit_amount"), index[i]);
            this.getModel().setValue("eafc_credit_amount_dzd", value.get("eafc_credit_amount"), index[i]);
            this.getModel().setValue("eafc_credit_num_dzd", value.get("eafc_credit_num"), index[i]);
            this.getModel().setValue("eafc_currency_dzd", value.get("eafc_currency"), index[i]);
            this.getModel().setValue("eafc_register_dzd", value.get("eafc_register"), index[i]);
            this.getModel().setValue("eafc_register_time_dzd",value.getDate("eafc_register_time"), index[i]);
            // 记录关联id
            this.getModel().setValue("eafc_relation_fid_dzd", value.get("id"), index[i]);
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if(null != baseBill){
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if(null != location){
                this.getModel().setValue("eafc_location_stateme", location.get("name"), index[i]);
            }
                this.getModel().setValue("eafc_box_no_stateme", baseBill.get("eafc_box_no"), index[i]);
                this.getModel().setValue("eafc_has_return_stateme",
                    1 == baseBill.getInt("fpy_storage_status")?"否":"是", index[i]);
        }
            idList.append(value.get("id")).append(",");
            i++;
        }
        idList.deleteCharAt(idList.lastIndexOf(","));
        this.getModel().setValue("eafc_relation_fid_lists", idList);
    }
    
    /**
     * 新增月度财务报告
     * @param pkArray
     */
    private void addMonthItem(Object[] pkArray) {
        // Monthly reports go into eafc_entry_yb. Its eafc_type_yb column is the hyperlink field
        // that hyperLinkClick uses to open the record through eafc_relation_fid_yb.
        Map<Object, DynamicObject> eafcVolume = BusinessDataServiceHelper.loadFromCache(pkArray,
                "eafc_report_month");
        if(eafcVolume==null || eafcVolume.isEmpty()) return;
        // 创建分录对象并且保存关联ID
        StringBuilder idList = new StringBuilder();
        int[] index = this.getModel().batchCreateNewEntryRow("eafc_entry_yb", eafcVolume.size());
        int i = 0;
        for (DynamicObject value : eafcVolume.values()) {
            // 分录中填值
            this.getModel().setValue("eafc_arcorg_yb", value.get("eafc_arcorg"), index[i]);
            this.getModel().setValue("eafc_org_yb", value.get("org"), index[i]);
            this.getModel().setValue("eafc_book_type_yb", value.get("eafc_book_type"), index[i]);
            this.getModel().setValue("eafc_year_yb", value.get("eafc_year"), index[i]);
            this.getModel().setValue("eafc_period_new_yb", value.get("eafc_period_new"), index[i]);
            this.getModel().setValue("eafc_archivenum_yb", value.get("eafc_archivenum"), index[i]);
            this.getModel().setValue("eafc_type_yb", value.get("eafc_type"), index[i]);
            this.getModel().setValue("eafc_voucherorgnumber_yb", value.get("eafc_voucherorgnumber"), index[i]);
            this.getModel().setValue("eafc_voucherorgname_yb", value.get("eafc_voucherorgname"), index[i]);
            this.getModel().setValue("eafc_currency_yb", value.get("eafc_currency"), index[i]);
            this.getModel().setValue("eafc_register_yb", value.get("eafc_register"), index[i]);
            this.getModel().setValue("eafc_register_time_yb", value.getDate("eafc_register_time"), index[i]);
            // 记录关联id
            this.getModel().setValue("eafc_relation_fid_yb", value.get("id"), index[i]);
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if(null != baseBill){
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if(null != location){
                		this.getModel().setValue("eafc_location_month", location.get("name"), index[i]);
                }
                this.getModel().setValue("eafc_box_no_month", baseBill.get("eafc_box_no"), index[i]);
                this.getModel().setValue("eafc_has_return_month",
                    1 == baseBill.getInt("fpy_storage_status")?"否":"是", index[i]);
            }
            idList.append(value.get("id")).append(",");
            i++;
        }
        idList.deleteCharAt(idList.lastIndexOf(","));
        this.getModel().setValue("eafc_relation_fid_lists", idList);
        
    }
    
    /**
     * 新增季度财务报告
     * @param pkArray
     */
    private void addQuarterItem(Object[] pkArray) {
        // Quarterly reports go into eafc_entry_jb. The quarter comes from eafc_quarter, and
        // eafc_type_jb is the link that opens the record through eafc_relation_fid_jb.
        Map<Object, DynamicObject> eafcVolume = BusinessDataServiceHelper.loadFromCache(pkArray,
                "eafc_report_quarter");
        if(eafcVolume==null || eafcVolume.isEmpty()) return;
        // 创建分录对象并且保存关联ID
        StringBuilder idList = new StringBuilder();
        int[] index = this.getModel().batchCreateNewEntryRow("eafc_entry_jb", eafcVolume.size());
        int i = 0;
        for (DynamicObject value : eafcVolume.values()) {
            // 分录中填值
            this.getModel().setValue("eafc_arcorg_jb", value.get("eafc_arcorg"), index[i]);
            this.getModel().setValue("eafc_org_jb", value.get("org"), index[i]);
            this.getModel().setValue("eafc_book_type_jb", value.get("eafc_book_type"), index[i]);
            this.getModel().setValue("eafc_year_jb", value.get("eafc_year"), index[i]);
            this.getModel().setValue("eafc_quarter_jb", value.get("eafc_quarter"), index[i]);
            this.getModel().setValue("eafc_period_new_jb", value.get("eafc_period_new"), index[i]);
            this.getModel().setValue("eafc_archivenum_jb", value.get("eafc_archivenum"), index[i]);
            this.getModel().setValue("eafc_type_jb", value.get("eafc_type"), index[i]);
            this.getModel().setValue("eafc_voucherorgnumber_jb", value.get("eafc_voucherorgnumber"), index[i]);
            this.getModel().setValue("eafc_voucherorgname_jb", value.get("eafc_voucherorgname"), index[i]);
            this.getModel().setValue("eafc_currency_jb", value.get("eafc_currency"), index[i]);
            this.getModel().setValue("eafc_register_jb", value.get("eafc_register"), index[i]);
            this.getModel().setValue("eafc_register_time_jb", value.getDate("eafc_register_time"), index[i]);
            // 记录关联id
            this.getModel().setValue("eafc_relation_fid_jb", value.get("id"), index[i]);
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if(null != baseBill) {
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if (null != location) {
                    this.getModel().setValue("eafc_location_quarter", location.get("name"), index[i]);
                }
                this.getModel().setValue("eafc_box_no_quarter", baseBill.get("eafc_box_no"), index[i]);
                this.getModel().setValue("eafc_has_return_quarter",
                        1 == baseBill.getInt("fpy_storage_status") ? "否" : "是", index[i]);
            }
            idList.append(value.get("id")).append(",");
            i++;
        }
        idList.deleteCharAt(idList.lastIndexOf(","));
        this.getModel().setValue("eafc_relation_fid_lists", idList);
    }
    
    /**
     * 新增半年度财务报告
     * @param pkArray
     */
    private void addHalfYearItem(Object[] pkArray) {
        // Half-year reports go into eafc_entry_bnb. The half-year comes from eafc_half_year, and
        // eafc_type_bnb is the link field handled in hyperLinkClick.
        Map<Object, DynamicObject> eafcVolume = BusinessDataServiceHelper.loadFromCache(pkArray,
                "eafc_report_half_year");
        if(eafcVolume==null || eafcVolume.isEmpty()) return;
        // 创建分录对象并且保存关联ID
        StringBuilder idList = new StringBuilder();
        int[] index = this.getModel().batchCreateNewEntryRow("eafc_entry_bnb", eafcVolume.size());
        int i = 0;
        for (DynamicObject value : eafcVolume.values()) {
            // 分录中填值
            this.getModel().setValue("eafc_arcorg_bnb", value.get("eafc_arcorg"), index[i]);
            this.getModel().setValue("eafc_org_bnb", value.get("org"), index[i]);
            this.getModel().setValue("eafc_book_type_bnb", value.get("eafc_book_type"), index[i]);
            this.getModel().setValue("eafc_year_bnb", value.get("eafc_year"), index[i]);
            this.getModel().setValue("eafc_half_year_bnb", value.get("eafc_half_year"), index[i]);
            this.getModel().setValue("eafc_period_new_bnb", value.get("eafc_period_new"), index[i]);
            this.getModel().setValue("eafc_archivenum_bnb", value.get("eafc_archivenum"), index[i]);
            this.getModel().setValue("eafc_type_bnb", value.get("eafc_type"), index[i]);
            this.getModel().setValue("eafc_voucherorgnumber_bnb", value.get("eafc_voucherorgnumber"), index[i]);
            this.getModel().setValue("eafc_voucherorgname_bnb", value.get("eafc_voucherorgname"), index[i]);
            this.getModel().setValue("eafc_currency_bnb", value.get("eafc_currency"), index[i]);
            this.getModel().setValue("eafc_register_bnb", value.get("eafc_register"), index[i]);
            this.getModel().setValue("eafc_register_time_bnb", value.getDate("eafc_register_time"), index[i]);
            // 记录关联id
            this.getModel().setValue("eafc_relation_fid_bnb", value.get("id"), index[i]);
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if(null != baseBill){
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if(null != location){
                    this.getModel().setValue("eafc_location_halfyear", location.get("name"), index[i]);
                }
                this.getModel().setValue("eafc_box_no_halfyear", baseBill.get("eafc_box_no"), index[i]);
                this.getModel().setValue("eafc_has_return_halfyear",
                        1 == baseBill.getInt("fpy_storage_status")?"否":"是", index[i]);
            }
            idList.append(value.get("id")).append(",");
            i++;
        }
        idList.deleteCharAt(idList.lastIndexOf(","));
        this.getModel().setValue("eafc_relation_fid_lists", idList);
    }
    
    /**
     * 新增年度财务报告
     * @param pkArray
     */
    private void addYearItem(Object[] pkArray) {
        // Annual reports go into eafc_entry_nb. eafc_type_nb is the link field, and the stored
        // eafc_relation_fid_nb is the id it opens.
        Map<Object, DynamicObject> eafcVolume = BusinessDataServiceHelper.loadFromCache(pkArray,
                "eafc_report_year");
        if(eafcVolume==null || eafcVolume.isEmpty()) return;
        // 创建分录对象并且保存关联ID
        StringBuilder idList = new StringBuilder();
        int[] index = this.getModel().batchCreateNewEntryRow("eafc_entry_nb", eafcVolume.size());
        int i = 0;
        for (DynamicObject value : eafcVolume.values()) {
            // 分录中填值
            this.getModel().setValue("eafc_arcorg_nb", value.get("eafc_arcorg"), index[i]);
            this.getModel().setValue("eafc_org_nb", value.get("org"), index[i]);
            this.getModel().setValue("eafc_book_type_nb", value.get("eafc_book_type"), index[i]);
            this.getModel().setValue("eafc_year_nb", value.get("eafc_year"), index[i]);
            this.getModel().setValue("eafc_period_new_nb", value.get("eafc_period_new"), index[i]);
            this.getModel().setValue("eafc_archivenum_nb", value.get("eafc_archivenum"), index[i]);
            this.getModel().setValue("eafc_type_nb", value.get("eafc_type"), index[i]);
            this.getModel().setValue("eafc_voucherorgnumber_nb", value.get("eafc_voucherorgnumber"), index[i]);
            this.getModel().setValue("eafc_voucherorgname_nb", value.get("eafc_voucherorgname"), index[i]);
            this.getModel().setValue("eafc_currency_nb", value.get("eafc_currency"), index[i]);
            this.getModel().setValue("eafc_register_nb", value.get("eafc_register"), index[i]);
            this.getModel().setValue("eafc_register_time_nb", value.getDate("eafc_register_time"), index[i]);
            // 记录关联id
            this.getModel().setValue("eafc_relation_fid_nb", value.get("id"), index[i]);
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if(null != baseBill){
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if(null != location){
                    this.getModel().setValue("eafc_location_year", location.get("name"), index[i]);
                }
                this.getModel().setValue("eafc_box_no_year", baseBill.get("eafc_box_no"), index[i]);
                value.getInt("fpy_storage_status");
                this.getModel().setValue("eafc_has_return_year",
                        1 == baseBill.getInt("fpy_storage_status")?"否":"是", index[i]);
            }
            idList.append(value.get("id")).append(",");
            i++;
        }
        idList.deleteCharAt(idList.lastIndexOf(","));
        this.getModel().setValue("eafc_relation_fid_lists", idList);
    }
    
    /**
     * 固定资产财务卡片
     * @param pkArray
     */
    private void addAssetCardItem(Object[] pkArray) {
        // Asset cards go into eafc_entry_gdzc. The return flag here is eafc_return_assetscard,
        // without "has", and eafc_assetscard_code_gdzc is the link that opens the card through
        // eafc_relation_fid_gdzc.
        Map<Object, DynamicObject> eafcVolume = BusinessDataServiceHelper.loadFromCache(pkArray,
                "eafc_assetscard");
        if(eafcVolume==null || eafcVolume.isEmpty()) return;
        // 创建分录对象并且保存关联ID
        StringBuilder idList = new StringBuilder();
        int[] index = this.getModel().batchCreateNewEntryRow("eafc_entry_gdzc", eafcVolume.size());
        int i = 0;
        for (DynamicObject value : eafcVolume.values()) {
            // 分录中填值
            this.getModel().setValue("eafc_arcorg_gdzc", value.get("eafc_arcorg"), index[i]);
            this.getModel().setValue("eafc_org_gdzc", value.get("org"), index[i]);
            this.getModel().setValue("eafc_book_type_gdzc", value.get("eafc_book_type"), index[i]);
            this.getModel().setValue("eafc_period_new_gdzc", value.get("eafc_period_new"), index[i]);
            this.getModel().setValue("eafc_archivenum_gdzc", value.get("eafc_archivenum"), index[i]);
            this.getModel().setValue("eafc_assetscard_code_gdzc", value.get("eafc_assetscard_code"), index[i]);
            this.getModel().setValue("eafc_assetscard_name_gdzc", value.get("eafc_assetscard_name"), index[i]);
            this.getModel().setValue("eafc_assetscard_category", value.get("eafc_assetscard_category"), index[i]);
            this.getModel().setValue("eafc_user_department_gdzc", value.get("eafc_user_department"), index[i]);
            this.getModel().setValue("eafc_user_time_start_gdzc", value.getDate("eafc_user_time_start"), index[i]);
            this.getModel().setValue("eafc_depreciation_method", value.get("eafc_depreciation_method"), index[i]);
            this.getModel().setValue("eafc_original_value_gdzc", value.get("eafc_original_value"), index[i]);
            this.getModel().setValue("eafc_currency_gdzc", value.getDate("eafc_currency"), index[i]);
            this.getModel().setValue("eafc_voucherorgnumber_gdz", value.get("eafc_voucherorgnumber"), index[i]);
            this.getModel().setValue("eafc_voucherorgname_gdzc", value.get("eafc_voucherorgname"), index[i]);
            this.getModel().setValue("eafc_depreuse_gdzc", value.get("eafc_depreuse"), index[i]);
            this.getModel().setValue("eafc_register_gdzc", value.get("eafc_register"), index[i]);
            this.getModel().setValue("eafc_register_time_gdzc", value.getDate("eafc_register_time"), index[i]);
            // 记录关联id
            this.getModel().setValue("eafc_relation_fid_gdzc", value.get("id"), index[i]);
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if(null != baseBill){
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if(null != location){
                    this.getModel().setValue("eafc_location_assetscard", location.get("name"), index[i]);
                }
                this.getModel().setValue("eafc_box_no_assetscard", baseBill.get("eafc_box_no"), index[i]);
                this.getModel().setValue("eafc_return_assetscard",
                        1 == baseBill.getInt("fpy_storage_status")?"否":"是", index[i]);
            }
            // 拼接关联id,用,隔开
            idList.append(value.get("id")).append(",");
            i++;
        }
        idList.deleteCharAt(idList.lastIndexOf(","));
        this.getModel().setValue("eafc_relation_fid_lists", idList);
    }
    
    /**
     * 新增银行存款日记账
     * @param pkArray
     */
    private void addBankDepositItem(Object[] pkArray) {
        // Bank deposit journal records go into eafc_entry_yhck. The link on eafc_archivenum_yhck
        // opens the record through eafc_relation_fid_yhck.
        Map<Object, DynamicObject> eafcVolume = BusinessDataServiceHelper.loadFromCache(pkArray,
                "eafc_journal_deposit");
        if(eafcVolume==null || eafcVolume.isEmpty()) return;
        // 创建分录对象并且保存关联ID
        StringBuilder idList = new StringBuilder();
        int[] index = this.getModel().batchCreateNewEntryRow("eafc_entry_yhck", eafcVolume.size());
        int i = 0;
        for (DynamicObject value : eafcVolume.values()) {
            // 分录中填值
            this.getModel().setValue("eafc_arcorg_yhck", value.get("eafc_arcorg"), index[i]);
            this.getModel().setValue("eafc_org_yhck", value.get("org"), index[i]);
            this.getModel().setValue("eafc_book_type_yhck", value.get("eafc_book_type"), index[i]);
            this.getModel().setValue("eafc_period_new_yhck", value.get("eafc_period_new"), index[i]);
            this.getModel().setValue("eafc_archivenum_yhck", value.get("eafc_archivenum"), index[i]);
            this.getModel().setValue("eafc_voucherorgnumber_yhc", value.get("eafc_voucherorgnumber"), index[i]);
            this.getModel().setValue("eafc_voucherorgname_yhck", value.get("eafc_voucherorgname"), index[i]);
            this.getModel().setValue("eafc_currency_yhck", value.get("eafc_currency"), index[i]);
            this.getModel().setValue("eafc_register_yhck", value.get("eafc_register"), index[i]);
            this.getModel().setValue("eafc_register_time_yhck", value.getDate("eafc_register_time"), index[i]);
            this.getModel().setValue("eafc_subjcode_yhck", value.get("eafc_subjcode"), index[i]);
            this.getModel().setValue("eafc_subjname_yhck", value.get("eafc_subjname"), index[i]);
            this.getModel().setValue("eafc_date_yhck", value.getDate("eafc_date"), index[i]);
            this.getModel().setValue("eafc_desc_yhck", value.get("eafc_desc"), index[i]);
            // 记录关联id
            this.getModel().setValue("eafc_relation_fid_yhck", value.get("id"), index[i]);
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if(null != baseBill){
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if(null != location){
                    this.getModel().setValue("eafc_location_bankdeposit", location.get("name"), index[i]);
                }
                this.getModel().setValue("eafc_box_no_bankdeposit", baseBill.get("eafc_box_no"), index[i]);
                this.getModel().setValue("eafc_return_bankdeposit",
                        1 == baseBill.getInt("fpy_storage_status")?"否":"是", index[i]);
            }
            // 拼接关联id,用,隔开
            idList.append(value.get("id")).append(",");
            i++;
        }
        idList.deleteCharAt(idList.lastIndexOf(","));
        this.getModel().setValue("eafc_relation_fid_lists", idList);
    }
    
    /**
     * 新增现金日记账
     * @param pkArray
     */
    private void addCashItem(Object[] pkArray) {
        // Cash journal records go into eafc_entry_xjrj, with subject code, name, date and
        // description alongside the common fields. The link on eafc_archivenum_xjrj opens the
        // record through eafc_relation_fid_xjrj.
        Map<Object, DynamicObject> eafcVolume = BusinessDataServiceHelper.loadFromCache(pkArray,
                "eafc_journal_cash");
        if(eafcVolume==null || eafcVolume.isEmpty()) return;
        // 创建分录对象并且保存关联ID
        StringBuilder idList = new StringBuilder();
        int[] index = this.getModel().batchCreateNewEntryRow("eafc_entry_xjrj", eafcVolume.size());
        int i = 0;
        for (DynamicObject value : eafcVolume.values()) {
            // 分录中填值
            this.getModel().setValue("eafc_arcorg_xjrj", value.get("eafc_arcorg"), index[i]);
            this.getModel().setValue("eafc_org_xjrj", value.get("org"), index[i]);
            this.getModel().setValue("eafc_book_type_xjrj", value.get("eafc_book_type"), index[i]);
            this.getModel().setValue("eafc_period_new_xjrj", value.get("eafc_period_new"), index[i]);
            this.getModel().setValue("eafc_archivenum_xjrj", value.get("eafc_archivenum"), index[i]);
            this.getModel().setValue("eafc_voucherorgnumber_xjr", value.get("eafc_voucherorgnumber"), index[i]);
            this.getModel().setValue("eafc_voucherorgname_xjrj", value.get("eafc_voucherorgname"), index[i]);
            this.getModel().setValue("eafc_currency_xjrj", value.get("eafc_currency"), index[i]);
            this.getModel().setValue("eafc_register_xjrj", value.get("eafc_register"), index[i]);
            this.getModel().setValue("eafc_register_time_xjrj", value.getDate("eafc_register_time"), index[i]);
            this.getModel().setValue("eafc_subjcode_xjrj", value.get("eafc_subjcode"), index[i]);
            this.getModel().setValue("eafc_subjname_xjrj", value.get("eafc_subjname"), index[i]);
            this.getModel().setValue("eafc_date_xjrj", value.getDate("eafc_date"), index[i]);
            this.getModel().setValue("eafc_desc_xjrj", value.get("eafc_desc"), index[i]);
            // 记录关联id
            this.getModel().setValue("eafc_relation_fid_xjrj", value.get("id"), index[i]);
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if(null != baseBill){
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if(null != location){
                    this.getModel().setValue("eafc_location_cash", location.get("name"), index[i]);
                }
                this.getModel().setValue("eafc_box_no_cash", baseBill.get("eafc_box_no"), index[i]);
                this.getModel().setValue("eafc_has_return_cash",
                        1 == baseBill.getInt("fpy_storage_status")?"否":"是", index[i]);
            }
            // 拼接关联id,用,隔开
            idList.append(value.get("id")).append(",");
            i++;
        }
        idList.deleteCharAt(idList.lastIndexOf(","));
        this.getModel().setValue("eafc_relation_fid_lists", idList);
        
    }
    
    /**
     * 新增总账
     * @param pkArray
     */
    private void addLedgerItem(Object[] pkArray) {
        // General ledger records go into eafc_entry_zz by the same steps, with storage data
        // written to the _ledger fields.
        Map<Object, DynamicObject> eafcVolume = BusinessDataServiceHelper.loadFromCache(pkArray,
                "eafc_ledger");
        if(eafcVolume==null || eafcVolume.isEmpty()) return;
        // 创建分录对象并且保存关联ID
        StringBuilder idList = new StringBuilder();
        int[] index = this.getModel().batchCreateNewEntryRow("eafc_entry_zz", eafcVolume.size());
        int i = 0;
        for (DynamicObject value : eafcVolume.values()) {
            // 分录中填值
            this.getModel().setValue("eafc_arcorg_zz", value.get("eafc_arcorg"), index[i]);
            this.getModel().setValue("eafc_org_zz", value.get("org"), index[i]);
            this.getModel().setValue("eafc_book_type_zz", value.get("eafc_book_type"), index[i]);
            this.getModel().setValue("eafc_period_new_zz", value.get("eafc_period_new"), index[i]);
            this.getModel().setValue("eafc_archivenum_zz", value.get("eafc_archivenum"), index[i]);
            this.getModel().setValue("eafc_voucherorgnumber_zz", value.get("eafc_voucherorgnumber"), index[i]);
            this.getModel().setValue("eafc_voucherorgname_zz", value.get("eafc_voucherorgname"), index[i]);
            this.getModel().setValue("eafc_currency_zz", value.get("eafc_currency"), index[i]);
            this.getModel().setValue("eafc_register_zz", value.get("eafc_register"), index[i]);
            this.getModel().setValue("eafc_register_time_zz", value.getDate("eafc_register_time"), index[i]);
            // 记录关联id
            this.getModel().setValue("eafc_relation_fid_zz", value.get("id"), index[i]);
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if(null != baseBill){
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if(null != location){
                    this.getModel().setValue("eafc_location_ledger", location.get("name"), index[i]);
                }
                this.getModel().setValue("eafc_box_no_ledger", baseBill.get("eafc_box_no"), index[i]);
                this.getModel().setValue("eafc_has_return_ledger",
                        1 == baseBill.getInt("fpy_storage_status")?"否":"是", index[i]);
            }
            // 拼接关联id,用,隔开
            idList.append(value.get("id")).append(",");
            i++;
        }
        idList.deleteCharAt(idList.lastIndexOf(","));
        this.getModel().setValue("eafc_relation_fid_lists", idList);
        
    }
    
    /**
     * 新增明细账
     * @param pkArray
     */
    private void addSubledgerItem(Object[] pkArray) {
        // Subsidiary ledger records go into eafc_entry_mxz, and subject code and name are copied
        // as well.
        Map<Object, DynamicObject> eafcVolume = BusinessDataServiceHelper.loadFromCache(pkArray,
                "eafc_subledger");
        if(eafcVolume==null || eafcVolume.isEmpty()) return;
        // 创建分录对象并且保存关联ID
        StringBuilder idList = new StringBuilder();
        int[] index = this.getModel().batchCreateNewEntryRow("eafc_entry_mxz", eafcVolume.size());
        int i = 0;
        for (DynamicObject value : eafcVolume.values()) {
            // 分录中填值
            this.getModel().setValue("eafc_arcorg_mxz", value.get("eafc_arcorg"), index[i]);
            this.getModel().setValue("eafc_org_mxz", value.get("org"), index[i]);
            this.getModel().setValue("eafc_book_type_mxz", value.get("eafc_book_type"), index[i]);
            this.getModel().setValue("eafc_period_new_mxz", value.get("eafc_period_new"), index[i]);
            this.getModel().setValue("eafc_archivenum_mxz", value.get("eafc_archivenum"), index[i]);
            this.getModel().setValue("eafc_voucherorgnumber_mxz", value.get("eafc_voucherorgnumber"), index[i]);
            this.getModel().setValue("eafc_voucherorgname_mxz", value.get("eafc_voucherorgname"), index[i]);
            this.getModel().setValue("eafc_currency_mxz", value.get("eafc_currency"), index[i]);
            this.getModel().setValue("eafc_register_mxz", value.get("eafc_register"), index[i]);
            this.getModel().setValue("eafc_register_time_mxz", value.getDate("eafc_register_time"), index[i]);
            this.getModel().setValue("eafc_subjcode_mxz", value.get("eafc_subjcode"), index[i]);
            this.getModel().setValue("eafc_subjname_mxz", value.get("eafc_subjname"), index[i]);
            // 记录关联id
            this.getModel().setValue("eafc_relation_fid_mxz", value.get("id"), index[i]);
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if(null != baseBill){
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if(null != location){
                    this.getModel().setValue("eafc_location_subledger", location.get("name"), index[i]);
                }
                this.getModel().setValue("eafc_box_no_subledger", baseBill.get("eafc_box_no"), index[i]);
                this.getModel().setValue("eafc_has_return_subledger",
                        1 == baseBill.getInt("fpy_storage_status")?"否":"是", index[i]);
            }
            // 拼接关联id,用,隔开
            idList.append(value.get("id")).append(",");
            i++;
        }
        idList.deleteCharAt(idList.lastIndexOf(","));
        this.getModel().setValue("eafc_relation_fid_lists", idList);
    }
    
    /**
     * 新增发票
     * @param pkArray
     */
    private void addInvoiceItem(Object[] pkArray) {
        // pkArray holds invoice serial numbers here, not primary keys, so the load filters on
        // serial_no and asks for a named field list instead of loading by key.
        QFilter qFilter = new QFilter("serial_no", "in", pkArray);
        Map<Object, DynamicObject> eafcVolume = BusinessDataServiceHelper.loadFromCache("eafc_invoice",
                "id,eafc_org,eafc_book_type,invoice_type,serial_no,invoice_code,invoice_no,eafc_view_item,invoice_date,"
                    + "saler_tax_no,saler_name,buyer_tax_no,buyer_name,total_amount,invoice_amount,total_tax_amount,eafc_register,eafc_register_time",
                qFilter.toArray());
        if(eafcVolume==null || eafcVolume.isEmpty()) return;
        // 创建分录对象并且保存关联ID
        StringBuilder idList = new StringBuilder();
        int[] index = this.getModel().batchCreateNewEntryRow("eafc_entry_fp", eafcVolume.size());
        int i = 0;
        for (DynamicObject value : eafcVolume.values()) {
            // 分录中填值
            this.getModel().setValue("eafc_org_fp", value.get("eafc_org"), index[i]);
            this.getModel().setValue("eafc_book_type_fp", value.get("eafc_book_type"), index[i]);
            // The invoice type is a reference, and its name is what goes into the row.
            this.getModel().setValue("invoice_type", value.getDynamicObject("invoice_type").get("name"), index[i]);
            this.getModel().setValue("invocie_serial_no", value.get("serial_no"), index[i]);
            this.getModel().setValue("invoice_code", value.get("invoice_code"), index[i]);
            this.getModel().setValue("invoice_no", value.get("invoice_no"), index[i]);
            this.getModel().setValue("invoice_date", value.getDate("invoice_date"), index[i]);
            this.getModel().setValue("saler_tax_no", value.get("saler_tax_no"), index[i]);
            this.getModel().setValue("saler_name", value.get("saler_name"), index[i]);
            this.getModel().setValue("buyer_tax_no", value.get("buyer_tax_no"), index[i]);
            this.getModel().setValue("buyer_name", value.get("buyer_name"), index[i]);
            this.getModel().setValue("total_amount", value.get("total_amount"), index[i]);
            this.getModel().setValue("invoice_amount", value.get("invoice_amount"), index[i]);
            this.getModel().setValue("total_tax_amount", value.get("total_tax_amount"), index[i]);
            this.getModel().setValue("eafc_register_fp", value.get("eafc_register"), index[i]);
            this.getModel().setValue("eafc_register_time_fp", value.getDate("eafc_register_time"), index[i]);
            // 记录关联的发票流水号
            this.getModel().setValue("eafc_relation_fid_fp", value.get("serial_no"), index[i]);
            // Location, box number and storage status are read from the invoice record itself,
            // with no separate base bill load. The relation field stores the serial number, while
            // the id list below stores record ids.
            DynamicObject location = value.getDynamicObject("eafc_shelf_location_obj");
            if(null != location){
                this.getModel().setValue("eafc_location_invoice", location.get("name"), index[i]);
            }
            this.getModel().setValue("eafc_box_no_invoice", value.get("eafc_box_no"), index[i]);
            this.getModel().setValue("eafc_has_return_invoice",
                    1 == value.getInt("fpy_storage_status")?"否":"是", index[i]);
            idList.append(value.get("id")).append(",");
            i++;
        }
        idList.deleteCharAt(idList.lastIndexOf(","));
        this.getModel().setValue("eafc_relation_fid_lists", idList);
        
    }
    
    /**
     * 新增凭证
     * @param pkArray
     */
    private void addVoucherItem(Object[] pkArray) {
        // Vouchers go into eafc_entry_pz. The stored eafc_relation_fid_pz is what
        // showVoucherDetail opens when eafc_vouchernum_pz is clicked.
        Map<Object, DynamicObject> eafcVolume = BusinessDataServiceHelper.loadFromCache(pkArray,
                "eafc_voucher");
        if(eafcVolume==null || eafcVolume.isEmpty()) return;
        // 创建分录对象并且保存关联ID
        int[] index = this.getModel().batchCreateNewEntryRow("eafc_entry_pz", eafcVolume.size());
        StringBuilder idList = new StringBuilder();
        int i = 0;
        for (DynamicObject value : eafcVolume.values()) {
            // 分录中填值
            this.getModel().setValue("eafc_archivenum_pz", value.get("eafc_archivenum"), index[i]);
            this.getModel().setValue("eafc_period_pz", value.getDate("eafc_period"), index[i]);
            this.getModel().setValue("eafc_arcorg_pz", value.get("eafc_arcorg"), index[i]);
            this.getModel().setValue("org_pz", value.get("org"), index[i]);
            this.getModel().setValue("eafc_book_type_pz", value.get("eafc_book_type"), index[i]);
            this.getModel().setValue("eafc_period_new_pz", value.get("eafc_period_new"), index[i]);
            this.getModel().setValue("eafc_archivenum_pz", value.get("eafc_archivenum"), index[i]);
            this.getModel().setValue("eafc_voucher_type_pz", value.get("eafc_file_way"), index[i]);
            this.getModel().setValue("eafc_vouchernum_pz", value.get("eafc_vouchernum"), index[i]);
            this.getModel().setValue("eafc_creater_pz", value.get("eafc_creater"), index[i]);
            this.getModel().setValue("eafc_create_date_pz", value.getDate("eafc_create_date"), index[i]);
            this.getModel().setValue("eafc_auditing_pz", value.get("eafc_auditing"), index[i]);
            this.getModel().setValue("eafc_audit_date_pz", value.getDate("eafc_audit_date"), index[i]);
            this.getModel().setValue("eafc_posting_pz", value.get("eafc_posting"), index[i]);
            this.getModel().setValue("eafc_account_date_pz", value.getDate("eafc_account_date"), index[i]);
            this.getModel().setValue("eafc_posting_pz", value.get("eafc_posting"), index[i]);
            this.getModel().setValue("eafc_account_date_pz", value.get("eafc_account_date"), index[i]);
            this.getModel().setValue("eafc_review_pz", value.get("eafc_review"), index[i]);
            this.getModel().setValue("eafc_review_date_pz", value.get("eafc_review_date"), index[i]);
            this.getModel().setValue("eafc_accounter_pz", value.get("eafc_accounter"), index[i]);
            this.getModel().setValue("eafc_posting_date_pz", value.get("eafc_posting_date"), index[i]);
            this.getModel().setValue("eafc_register_pz", value.get("eafc_register"), index[i]);
            this.getModel().setValue("eafc_org_name_pz", value.get("eafc_org_name"), index[i]);
            this.getModel().setValue("eafc_org_no_pz", value.get("eafc_org_no"), index[i]);
            this.getModel().setValue("eafc_register_time_pz", value.getDate("eafc_register_time"), index[i]);
            this.getModel().setValue("eafc_uniqueid_pz", value.get("eafc_uniqueid"), index[i]);
            // 记录关联id
            this.getModel().setValue("eafc_relation_fid_pz", value.get("id"), index[i]);
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if(null != baseBill){
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if(null != location){
                    this.getModel().setValue("eafc_location_voucher", location.get("name"), index[i]);
                }
                this.getModel().setValue("eafc_box_no_voucher", baseBill.get("eafc_box_no"), index[i]);
                this.getModel().setValue("eafc_has_return_voucher",
                        1 == baseBill.getInt("fpy_storage_status")?"否":"是", index[i]);
            }
            // 拼接关联id,用,隔开
            idList.append(value.get("id")).append(",");
            i++;
        }
        idList.deleteCharAt(idList.lastIndexOf(","));
        this.getModel().setValue("eafc_relation_fid_lists", idList);
        
    }
    
    /**
     * 新增单据
     * @param pkArray
     */
    private void addBillItem(Object[] pkArray) {
        // Bills from eafc_bill_fr_source go into eafc_entry_dj, with storage data from the base
        // bill of the same id.
        Map<Object, DynamicObject> eafcVolume = BusinessDataServiceHelper.loadFromCache(pkArray,
                "eafc_bill_fr_source");
        if(eafcVolume==null || eafcVolume.isEmpty()) return;
        // 创建分录对象并且保存关联ID
        int[] index = this.getModel().batchCreateNewEntryRow("eafc_entry_dj", eafcVolume.size());
        StringBuilder idList = new StringBuilder();
        int i = 0;
        for (DynamicObject value : eafcVolume.values()) {
            // 分录中填值
            this.getModel().setValue("eafc_arcorg_dj", value.get("eafc_arcorg"), index[i]);
            this.getModel().setValue("eafc_org_dj", value.get("org"), index[i]);
            this.getModel().setValue("eafc_book_type_dj", value.get("eafc_book_type"), index[i]);
            this.getModel().setValue("eafc_billname_dj", value.get("eafc_billname"), index[i]);
            this.getModel().setValue("eafc_billno_dj", value.get("eafc_billno"), index[i]);
            this.getModel().setValue("eafc_voucherorgname_dj", value.get("eafc_voucherorgname"), index[i]);
            this.getModel().setValue("eafc_amount_dj", value.get("eafc_amount"), index[i]);
            this.getModel().setValue("eafc_creater_dj", value.getDate("eafc_creater"), index[i]);
            this.getModel().setValue("eafc_register_dj", value.get("eafc_register"), index[i]);
            this.getModel().setValue("eafc_register_time_dj", value.getDate("eafc_register_time"), index[i]);
            // 记录关联id
            this.getModel().setValue("eafc_relation_fid_dj", value.get("id"), index[i]);
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if(null != baseBill){
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if(null != location){
                    this.getModel().setValue("eafc_location_bill", location.get("name"), index[i]);
                }
                this.getModel().setValue("eafc_box_no_bill", baseBill.get("eafc_box_no"), index[i]);
                this.getModel().setValue("eafc_has_return_bill",
                        1 == baseBill.getInt("fpy_storage_status")?"否":"是", index[i]);
            }
            // 拼接关联id,用,隔开
            idList.append(value.get("id")).append(",");
            i++;
        }
        idList.deleteCharAt(idList.lastIndexOf(","));
        this.getModel().setValue("eafc_relation_fid_lists", idList);
        
    }
    
    /**
     * 新增银行回单
     * @param pkArray
     */
    private void addBankItem(Object[] pkArray) {
        // Bank receipts go into eafc_entry_yhhd. The link on eafc_tradeid_yhhd opens the receipt
        // by the uuid stored in eafc_uuid_yhhd, not by the relation id set here.
        Map<Object, DynamicObject> eafcVolume = BusinessDataServiceHelper.loadFromCache(pkArray,
                "eafc_bank_receipt");
        if(eafcVolume==null || eafcVolume.isEmpty()) return;
        // 创建分录对象并且保存关联ID
        int[] index = this.getModel().batchCreateNewEntryRow("eafc_entry_yhhd", eafcVolume.size());
        StringBuilder idList = new StringBuilder();
        int i = 0;
        for (DynamicObject value : eafcVolume.values()) {
            // 分录中填值
            this.getModel().setValue("eafc_arcorg_yhhd", value.get("eafc_arcorg"), index[i]);
            this.getModel().setValue("eafc_org_yhhd", value.get("org"), index[i]);
            this.getModel().setValue("eafc_book_type_yhhd", value.get("eafc_book_type"), index[i]);
            this.getModel().setValue("eafc_bank_no_yhhd", value.get("eafc_bank_no"), index[i]);
            this.getModel().setValue("eafc_tradeid_yhhd", value.get("eafc_tradeid"), index[i]);
            this.getModel().setValue("eafc_tradedate_yhhd", value.get("eafc_tradedate"), index[i]);
            this.getModel().setValue("eafc_amount_yhhd", value.get("eafc_amount"), index[i]);
            this.getModel().setValue("eafc_tradetype_yhhd", value.get("eafc_tradetype"), index[i]);
            this.getModel().setValue("eafc_paymentaccount_yhhd", value.get("eafc_paymentaccount"), index[i]);
            this.getModel().setValue("eafc_paymentname_yhhd", value.get("eafc_paymentname"), index[i]);
            this.getModel().setValue("eafc_paymentbank_yhhd", value.get("eafc_paymentbank"), index[i]);
            
            this.getModel().setValue("eafc_payeeaccount_yhhd", value.get("eafc_payeeaccount"), index[i]);
            this.getModel().setValue("eafc_payeename_yhhd", value.get("eafc_payeename"), index[i]);
            this.getModel().setValue("eeafc_payeebank_yhhd", value.get("eafc_payeebank"), index[i]);
            this.getModel().setValue("eafc_abstract_yhhd", value.get("eafc_abstract"), index[i]);
            
            this.getModel().setValue("eafc_register_yhhd", value.get("eafc_register"), index[i]);
            this.getModel().setValue("eafc_register_time_yhhd", value.getDate("eafc_register_time"), index[i]);
            // 记录关联id
            this.getModel().setValue("eafc_relation_fid_yhhd", value.get("id"), index[i]);
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if(null != baseBill){
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if(null != location){
                    this.getModel().setValue("eafc_location_bank", location.get("name"), index[i]);
                }
                this.getModel().setValue("eafc_box_no_bank", baseBill.get("eafc_box_no"), index[i]);
                this.getModel().setValue("eafc_has_return_bank",
                        1 == baseBill.getInt("fpy_storage_status")?"否":"是", index[i]);
            }
            // 拼接关联id,用,隔开
            idList.append(value.get("id")).append(",");
            i++;
        }
        idList.deleteCharAt(idList.lastIndexOf(","));
        this.getModel().setValue("eafc_relation_fid_lists", idList);
        
    }
    
    /**
     * 新增档案
     * @param pkArray
     */
    private void addFileItem(Object[] pkArray) {
        // Archive base bills go into eafc_entryentity. Since the loaded records are base bills
        // themselves, location, box number and storage status are read directly with no second
        // load.
        Map<Object, DynamicObject> eafcFile = BusinessDataServiceHelper.loadFromCache(pkArray,
                "eafc_base_bill");
        if(eafcFile==null || eafcFile.isEmpty()) return;
        // 创建分录对象并且保存关联ID
        int[] index = this.getModel().batchCreateNewEntryRow("eafc_entryentity", eafcFile.size());
        
        StringBuilder idList = new StringBuilder();
        int i = 0;
        for (DynamicObject value : eafcFile.values()) {
            // 档案分录中填值
            this.getModel().setValue("eafc_archivenum1", value.get("eafc_archivenum"), index[i]);
            this.getModel().setValue("eafc_file_code1", value.get("eafc_file_code"), index[i]);
            this.getModel().setValue("eafc_file_sign1", value.get("eafc_file_sign"), index[i]);
            // yyyy年MM月形式
            Date eafcPeriod = value.getDate("eafc_period");
            // The period is shown as text: the four-digit year followed by 年, then the two-digit
            // month followed by 月; month three, for example, ends in 03月.
            String period = DateUtils.formatDate(eafcPeriod,"yyyy年MM月");
            this.getModel().setValue("eafc_period1", period, index[i]);
            
            this.getModel().setValue("eafc_encrypt_type1", value.get("eafc_encrypt_type"), index[i]);
            this.getModel().setValue("eafc_entity_status1", value.get("eafc_entity_status"), index[i]);
            this.getModel().setValue("eafc_file_way1", value.get("eafc_file_way"), index[i]);
            this.getModel().setValue("eafc_storage_period1", value.get("eafc_storage_period"), index[i]);
            this.getModel().setValue("eafc_open_log1", value.get("eafc_open_log"), index[i]);
            // 记录关联id
            this.getModel().setValue("eafc_relation_fid1", value.get("id"), index[i]);
            // eafc_relation_fid1, set just above, is read again in afterBindData for the storage
            // lookup and by the eafc_file_code1 link to open the voucher.
            DynamicObject location = value.getDynamicObject("eafc_shelf_location_obj");
            if(null != location){
                this.getModel().setValue("eafc_location_file", location.get("name"), index[i]);
            }
            value.getInt("fpy_storage_status");
            this.getModel().setValue("eafc_box_no_file", value.get("eafc_box_no"), index[i]);
            this.getModel().setValue("eafc_has_return_file",
                1 == value.getInt("fpy_storage_status")?"否":"是", index[i]);
            // 拼接关联id,用,隔开
            idList.append(value.get("id")).append(",");
            i++;
        }
        idList.deleteCharAt(idList.lastIndexOf(","));
        this.getModel().setValue("eafc_relation_fid_lists", idList);
    }
    
    /**
     * 新增卷宗
     * @param pkArray
     */
    private void addVolumeItem(Object[] pkArray) {
        // Volumes go into eafc_eafc_entryentity, and the source fields are read under their own
        // doubled-prefix names. The box number comes from eafc_boxnumber.
        Map<Object, DynamicObject> eafcVolume = BusinessDataServiceHelper.loadFromCache(pkArray,
                "eafc_volume");
        if(eafcVolume==null || eafcVolume.isEmpty()) return;
        // 创建分录对象并且保存关联ID
        int[] index = this.getModel().batchCreateNewEntryRow("eafc_eafc_entryentity", eafcVolume.size());
        StringBuilder idList = new StringBuilder();
        int i = 0;
        for (DynamicObject value : eafcVolume.values()) {
            // 卷宗分录中填值
            this.getModel().setValue("eafc_archivenum2", value.get("eafc_archivenum"), index[i]);
            this.getModel().setValue("eafc_file_sign2", value.get("eafc_volume_name"), index[i]);
            // yyyy年MM月形式
            Date eafcPeriod = value.getDate("eafc_eafc_period");
            String period = DateUtils.formatDate(eafcPeriod,"yyyy年MM月");
            this.getModel().setValue("eafc_period2", period, index[i]);
            // 案卷增加组织与档案机构
            this.getModel().setValue("eafc_org", value.get("eafc_org"), index[i]);
            this.getModel().setValue("eafc_arcorg2", value.get("eafc_arcorg"), index[i]);

            this.getModel().setValue("eafc_encrypt_type2", value.get("eafc_eafc_encrypt_type"), index[i]);
            this.getModel().setValue("eafc_entity_status2", value.get("eafc_eafc_eafc_entity_status"), index[i]);
            this.getModel().setValue("eafc_volume", value.get("eafc_eafc_volume"), index[i]);
            this.getModel().setValue("eafc_open_log2", value.get("eafc_eafc_open_log"), index[i]);
            this.getModel().setValue("eafc_desc", value.get("eafc_eafc_desc"), index[i]);
            this.getModel().setValue("eafc_storage_period2", value.get("eafc_eafc_storage_period"), index[i]);
            // 记录关联的卷宗id
            this.getModel().setValue("eafc_relation_fid2", value.get("id"), index[i]);
            // eafc_relation_fid2, set just above, is the id showVolumeInFileList uses to open this
            // volume's files in the child panel.
            DynamicObject location = value.getDynamicObject("eafc_shelf_location_obj");
            if(null != location){
                this.getModel().setValue("eafc_location_volume", location.get("name"), index[i]);
            }
            this.getModel().setValue("eafc_box_no_volume", value.get("eafc_boxnumber"), index[i]);
            this.getModel().setValue("eafc_has_return_volume",
                    1 == value.getInt("fpy_storage_status")?"否":"是", index[i]);
            // 拼接关联id,用,隔开
            idList.append(value.get("id")).append(",");
            i++;
        }
        idList.deleteCharAt(idList.lastIndexOf(","));
        this.getModel().setValue("eafc_relation_fid_lists", idList);
    }
    
    /**
     * Supplies no list of custom listener keys to the base class; it returns null.
     */
    @Override
    protected List<String> getListenerCustomKeys() {
        return null;
    }
    
    /**
     * Opens a detail page for the clicked link field. Nothing opens unless the bill status is
     * approved or due; the row is then found in the grid that raised the event, and the field name
     * picks the page and the id passed to it.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String borrowStatus = (String) this.getModel().getValue("billstatus");
        // Any status other than APPROVED or DUE, including null, returns before any lookup, so
        // links do nothing on bills in other states.
        if (!BorrowStatusEnum.APPROVED.getStatus().equals(borrowStatus) && !BorrowStatusEnum.DUE.getStatus().equals(borrowStatus)) {
            return;
        }
        // The business type number is used only by the cb link case, to decide whether the invoice
        // source type is passed.
        String busNum = (String) this.getModel().getValue("eafc_borrow_way_type");
        String fieldName = evt.getFieldName();
        EntryGrid entryGrid = ((EntryGrid) evt.getSource());
        // Rows are matched by seq, which counts from 1, while the event's row index counts from 0.
        // Clicking the third row, for example, gives row index 2, which matches seq 3.
        DynamicObject rowData = Arrays.stream(entryGrid.getEntryData().getDataEntitys()).filter(data -> data.getInt("seq") == evt.getRowIndex() + 1).collect(Collectors.toList()).get(0);
        switch (fieldName) {
            // The file code link opens the voucher details page in a new main tab in view mode.
            // The relation id is passed as a one-element list under voucherId.
            case "eafc_file_code1":
                // 点击凭证编号打开凭证
                RequestContext context = RequestContext.get();
                String relationFid = rowData.getString("eafc_relation_fid1");
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("eafc_voucher_details");
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setStatus(OperationStatus.VIEW);
                parameter.setCustomParam("voucherId", Arrays.asList(relationFid));
                // The watermark is added only when the current user id is not -1. The id comes
                // from the request context as a string, so a non-numeric value throws here.
                Long userId = Long.parseLong(context.getUserId());
                // 设置动态水印
                if(-1L != userId.longValue()){
                    putWaterMark(parameter);
                }
                this.getView().showForm(parameter);
                break;
            // The voucher number link goes through showVoucherDetail, which picks the page from
            // the unified access switch instead of always using the details form.
            case "eafc_vouchernum_pz":
                // 查看凭证
                this.showVoucherDetail(rowData);
                break;
            // Bills open by uuid, read from eafc_relation_uuid_dj, not by relation id.
            case "eafc_billno_dj":
                // 单据编号-跳转
                String billUuid = rowData.getString("eafc_relation_uuid_dj");
                FormShowUtil.showSingleFileOfUuid("查看单据", billUuid, this.getView());
                break;
            // The serial number shown in the row is also the lookup key; showInvoice turns it into
            // a download url.
            case "invocie_serial_no":
                // 发票->跳转
                String serialNo = rowData.getString("invocie_serial_no");
                showInvoice(serialNo);
                break;
            case "eafc_tradeid_yhhd":
                // billUuid was declared in the bill case. All cases of one switch share a scope,
                // so here it is only assigned, not declared again.
                billUuid = rowData.getString("eafc_uuid_yhhd");
                showBank(billUuid);
                break;
            // The journal, asset card and report links each open the record by its base bill id
            // through FormShowUtil; they differ only in which relation column is read.
            case "eafc_archivenum_xjrj":
                FormShowUtil.showSingleFileOfBaseBillId("查看详情",rowData.getLong("eafc_relation_fid_xjrj"), this.getView());
                break;
            case "eafc_archivenum_yhck":
                FormShowUtil.showSingleFileOfBaseBillId("查看详情",rowData.getLong("eafc_relation_fid_yhck"), this.getView());
                break;
            case "eafc_assetscard_code_gdzc":
                FormShowUtil.showSingleFileOfBaseBillId("查看详情",rowData.getLong("eafc_relation_fid_gdzc"), this.getView());
                break;
            case "eafc_type_nb":
                FormShowUtil.showSingleFileOfBaseBillId("查看详情",rowData.getLong("eafc_relation_fid_nb"), this.getView());
                break;
            case "eafc_type_bnb":
                FormShowUtil.showSingleFileOfBaseBillId("查看详情",rowData.getLong("eafc_relation_fid_bnb"), this.getView());
                break;
            case "eafc_type_jb":
                FormShowUtil.showSingleFileOfBaseBillId("查看详情",rowData.getLong("eafc_relation_fid_jb"), this.getView());
                break;
            case "eafc_type_yb":
                FormShowUtil.showSingleFileOfBaseBillId("查看详情",rowData.getLong("eafc_relation_fid_yb"), this.getView());
                break;
            // The cb file code link returns without showing anything when the business type is
            // blank. It uses its own variable names because a second declaration of context or
            // parameter in the same switch scope would not compile.
            case "eafc_file_code_cb":
                // 点击凭证编号打开凭证
                RequestContext context2 = RequestContext.get();
                String relationFid2 = rowData.getString("eafc_relation_fid_cb");
                if (StringUtil.isBlank(busNum)) {return;}
                FormShowParameter parameter2 = new FormShowParameter();
                parameter2.setFormId("eafc_voucher_details");
                parameter2.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter2.setStatus(OperationStatus.VIEW);
                parameter2.setCustomParam("voucherId", Collections.singletonList(relationFid2));
                // 如果是发票
                if ("FP".equals(busNum)) {
                	parameter2.setCustomParam("sourceType", "3");
                }
                Long userId2 = Long.parseLong(context2.getUserId());
                // 设置动态水印
                if(-1L != userId2.longValue()){
                    putWaterMark(parameter2);
                }
                this.getView().showForm(parameter2);
                break;
        }
    }

    /**
     * 设置预览界面的动态水印
     * @param parameter
     */
    private void putWaterMark(FormShowParameter parameter) {
        // Builds the watermark parameters from the creator's id, the borrower and the borrow
        // reason, and adds them as custom params on the given form.
        String borrowRemark = (String) this.getModel().getValue("eafc_borrow_reason");
        String borrowUser = (String) this.getModel().getValue("eafc_borrow_user");

        // 水印备注
        String remark = "";
        // 将水印的用户id保存
        DynamicObject creator = (DynamicObject) this.getModel().getValue("creator");
        // The watermark user is the bill's creator, not the user currently viewing, so every
        // viewer sees the same creator id.
        long waterMarkUserId = creator.getLong("id");

        // The remark joins borrower and reason with a space. For example, borrower "U" and reason
        // "R" give "U R"; a reason alone gives " R" with a leading space; neither gives an empty
        // string.
        if(StringUtil.isNotBlank(borrowUser)){
            remark = remark + borrowUser;
        }
        if(StringUtil.isNotBlank(borrowRemark)){
            remark = remark + " "+ borrowRemark;
        }
        parameter.setCustomParam("PARAM_WATERMASK_USER", waterMarkUserId);
        parameter.setCustomParam("PARAM_WATERMASK_REMARK", remark);
    }
    
    /**
     * 展示银行回单详情
     * @param billUuid
     */
    private void showBank(String billUuid) {
        // FormShowUtil builds the whole parameter from the uuid, and it is shown as it comes, with
        // no watermark added.
        FormShowParameter formShowParameter = FormShowUtil.formShowUtils(billUuid);
        this.getView().showForm(formShowParameter);
    }
    
    /**
     * 展示发票详情
     * @param serialNo
     */
    private void showInvoice(String serialNo) {
        QFilter serialNoQf = new QFilter("serial_no", "=", serialNo);
        // Only download_url is queried. When no invoice has this serial number nothing is shown
        // and no message appears.
        DynamicObject mainInvoice = QueryServiceHelper.queryOne("eafc_invoice", "download_url", new QFilter[]{serialNoQf});
        if(mainInvoice !=null) {
            String url = mainInvoice.getString("download_url");
            FormShowUtil.showSingleFileOfFileUrl("查看发票", url, this.getView(),null);
        }
    }

    /**
     * 根据统一访问开关选择凭证查看界面
     * @param rowData
     */
    private void showVoucherDetail(DynamicObject rowData) {
        new FormShowParameter();
        // The voucher id comes from the row's eafc_relation_fid_pz, which addVoucherItem fills
        // with the voucher record id.
        Object rsId = rowData.getString("eafc_relation_fid_pz");
        FormShowParameter billShowParameter = new FormShowParameter();
        // A switch value of "1" opens eafc_voucher_view; any other value, including the default
        // "2", opens eafc_voucher_details.
        billShowParameter.setFormId(
                StringUtils.equals(getUnifiedAccessSwitch(),"1")?
                        "eafc_voucher_view":
                        "eafc_voucher_details");
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        billShowParameter.setStatus(OperationStatus.VIEW);
        // The id goes in as a one-element list under voucherId, the same shape the file code link
        // uses.
        billShowParameter.setCustomParam("voucherId", Arrays.asList(rsId.toString()));
        this.getView().showForm(billShowParameter);
    }

    /**
     * 获取统一访问开关
     *
     * @return
     */
    private String getUnifiedAccessSwitch() {
        // Reads the unified_access_switch row of the global parameters through the cache helper.
        // With no such row the method returns "2", which leads showVoucherDetail to the details
        // form.
        QFilter qFilter = new QFilter("eafc_configkey", "=", "unified_access_switch");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eafc_global_params", qFilter.toArray());
        if (null != dynamicObject) {
            return dynamicObject.getString("eafc_configvalue");
        }
        return "2";
    }
}
