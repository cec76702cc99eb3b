/*
 * Builds a fixed table of rows, each pairing a page key, invoice type numbers and a package tab
 * string. The constructor resolves those numbers to ids with one query on bd_invoicetype. Later
 * lookups map an invoice id to its row's tab string or list every resolved id, and both rely on
 * the ids the constructor filled in.
 */
package kd.eafc.aruse.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PilotUtil {


	List<PilotInvRelDto> pilotInvRelDtos = new ArrayList<>();
	DynamicObjectCollection invoiceTypeQuery;

	public PilotUtil() {
		pilotInvRelDtos.add(new PilotInvRelDto("eafc_tabpageap1",Arrays.asList("1") ,"inv_ord"));
		pilotInvRelDtos.add(new PilotInvRelDto("eafc_tabpageap2",Arrays.asList("2"),"inv_spcl"));
		pilotInvRelDtos.add(new PilotInvRelDto("eafc_tabpageap3",Arrays.asList("25"),"ntrev_gpm"));
		pilotInvRelDtos.add(new PilotInvRelDto("eafc_tabpageap4",Arrays.asList("9"),"rai"));
		pilotInvRelDtos.add(new PilotInvRelDto("eafc_tabpageap5",Arrays.asList("10"),"atr"));
		pilotInvRelDtos.add(new PilotInvRelDto("eafc_tabpageap6",new ArrayList<>(),"bker"));
		pilotInvRelDtos.add(new PilotInvRelDto("eafc_tabpageap7",new ArrayList<>(),"bkrs"));


		// Gathers every row's type numbers into one array, "1", "2", "25", "9" and "10", so a
		// single in-filter query fetches all their ids.
		String[] fpTypeNumber = pilotInvRelDtos.stream().map(item -> item.getInvType()).flatMap(Collection::stream).toArray(String[]::new);
		this.invoiceTypeQuery = QueryServiceHelper.query("bd_invoicetype","id,number",new QFilter[]{new QFilter("number","in",fpTypeNumber)});
		pilotInvRelDtos.forEach(item -> {
			// Rows with no type numbers keep the empty id list from their constructor, so no
			// invoice id ever matches them.
			if(item.getInvType().size() == 0){
				return;
			}

			// Keeps only the query records whose number is in this row's list, so the row holding
			// "2" gets the ids of records numbered "2".
			List<Long> invIds = invoiceTypeQuery.stream().filter(dynamicObject -> item.getInvType().contains(dynamicObject.getString("number"))).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
			item.setInvIds(invIds);
		});

	}


	public String getPilotInvById(Long invId){
		// Takes the first matching row in insertion order; if no row holds the id, get() throws
		// NoSuchElementException.
		Optional<PilotInvRelDto> firstOpt = this.pilotInvRelDtos.stream().filter(item -> item.getInvIds().contains(invId)).findFirst();
		return firstOpt.get().getPackageTab();
	}

	public List<Long> getAllInvId(){
		// Concatenates ids in row order, and rows without type numbers add none.
		return this.pilotInvRelDtos.stream().map(item -> item.getInvIds()).flatMap(Collection::stream).collect(Collectors.toList());
	}

	/**
	 * The outer constructor replaces invIds after the query runs.
	 */
	static class PilotInvRelDto{

		public PilotInvRelDto(String pageKey, List<String> invType, String packageTab) {
			this.pageKey = pageKey;
			this.invType = invType;
			this.packageTab = packageTab;
			this.invIds = new ArrayList<>();
		}

		//决策试点页签key
		private String pageKey;
		//试点发票类型
		private List<String> invType;
		//资产包标签页字段
		private String packageTab;
		//发票id 通过发票类型查出来
		private List<Long> invIds;
		//单据类型
		private String baseType;

		public String getPageKey() {
			return pageKey;
		}

		public void setPageKey(String pageKey) {
			this.pageKey = pageKey;
		}

		public List<String> getInvType() {
			return invType;
		}

		public void setInvType(List<String> invType) {
			this.invType = invType;
		}

		public String getPackageTab() {
			return packageTab;
		}

		public void setPackageTab(String packageTab) {
			this.packageTab = packageTab;
		}

		public List<Long> getInvIds() {
			return invIds;
		}

		public void setInvIds(List<Long> invIds) {
			this.invIds = invIds;
		}

	}
}
