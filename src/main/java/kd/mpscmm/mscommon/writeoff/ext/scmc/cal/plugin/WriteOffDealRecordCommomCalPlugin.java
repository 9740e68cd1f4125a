/*
 * Loads, before write-off records are generated, the source document rows that each record points
 * to, so that subclasses can read them by entry id. beforeAllWfRecordGenerate calls init. init
 * gathers the header and entry ids of the main side and the first assist side of every record,
 * runs one filtered query per side with a select list from getBillSelect, and stores each row in
 * mainBillDymMap or assistBillDymMap under its entry id. The bill type on each side is read from
 * the records, so the last record decides which entity is queried on that side. getWriteOffTypeIds
 * returns null here, and the subclass supplies the type ids.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

/**
 * 评估已执行记录数据
 * 根据核销数据的不同，配置不同的子类
 */
public class WriteOffDealRecordCommomCalPlugin implements IWriteOffPlugin {

    private static final Log logger = LogFactory.getLog(WriteOffDealRecordCommomCalPlugin.class);

    /**
     * Maps a bill type number to the extra select fields for that type. It is built once in the
     * constructor and read by getBillSelect.
     */
    protected Map<String, String> billSelectMap;

    /**
     * Keyed by main bill entry id and filled by init. A later row with the same entry id replaces
     * the earlier one.
     */
    protected Map<Long, DynamicObject> mainBillDymMap;

    protected Map<Long, DynamicObject> assistBillDymMap;

    /**
     * Stays null until init handles at least one record, and subclasses use that null as the
     * signal to skip.
     */
    protected String mainBillType;

    protected String assistBillType;



    public WriteOffDealRecordCommomCalPlugin() {
        // Must be filled before init runs, because getBillSelect reads it for every query.
        this.billSelectMap = getBillOtherSelect();
        this.mainBillDymMap = new HashMap<>(16);
        this.assistBillDymMap = new HashMap<>(16);
    }

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return null;
    }

    @Override
    public void beforeAllWfRecordGenerate(List<DynamicObject> recordBills) {
        logger.info("进入采购销售核销记录数据处理插件--WriteOffDealRecordCommomCalPlugin");
        // Fills the two row maps and the two bill type fields before any subclass logic runs.
        init(recordBills);
    }


    /**
     * 分组查询出需要的单据信息
     * @param recordBills 核销记录
     */
    private void init(List<DynamicObject> recordBills) {
        Set<Long> mainBillIds = new HashSet<>(16);
        Set<Long> mainBillEntryIds = new HashSet<>(16);
        Set<Long> assistBillIds = new HashSet<>(16);
        // 每条核销记录只取第一条辅助单据分录
        Set<Long> assistBillEntryIds = new HashSet<>(16);
        for (DynamicObject recordBill : recordBills) {
            Long mainBillId = recordBill.getLong("billid");
            Long mainBillEntryId = recordBill.getLong("billentryid");
            mainBillIds.add(mainBillId);
            mainBillEntryIds.add(mainBillEntryId);
            DynamicObject mainBillDym = recordBill.getDynamicObject("billtype");
            // Overwritten on every pass, so the query below uses the last record's type and
            // expects every record to share it.
            mainBillType = mainBillDym.getString("number");

            // Needs at least one assist entry row per record, since get(0) throws on an empty
            // collection.
            DynamicObject assistEntry = recordBill.getDynamicObjectCollection("entry").get(0);
            Long assistBillId = assistEntry.getLong("e_billid");
            Long assistBillEntryId = assistEntry.getLong("e_billentryid");
            assistBillIds.add(assistBillId);
            assistBillEntryIds.add(assistBillEntryId);
            DynamicObject assistBillDym = assistEntry.getDynamicObject("e_billtype");
            assistBillType = assistBillDym.getString("number");
        }
        // Filters on both header id and entry id. For ap_finapbill the second condition becomes
        // detailentry.id in the collected entry ids.
        QFilter mainBillQ = new QFilter("id","in",mainBillIds);
        mainBillQ.and(getEntryNameByEntityNum(mainBillType) + ".id","in",mainBillEntryIds);
        String mainBillSelect = getBillSelect(mainBillType);

        QFilter assistBillQ = new QFilter("id","in",assistBillIds);
        assistBillQ.and(getEntryNameByEntityNum(assistBillType) + ".id","in",assistBillEntryIds);
        String assistBillSelect = getBillSelect(assistBillType);

        // Each side is read with a single query, whatever the number of records.
        DynamicObjectCollection mainBillDyms = QueryServiceHelper.query(mainBillType,mainBillSelect,mainBillQ.toArray());
        DynamicObjectCollection assistBillDyms = QueryServiceHelper.query(assistBillType,assistBillSelect,assistBillQ.toArray());
        for (DynamicObject mainBillDym : mainBillDyms) {
            // The key field name must match an entry id field in the select list. For im_purinbill
            // that is billentry.id, which purBillSelect includes.
            mainBillDymMap.put(mainBillDym.getLong(getEntryNameByEntityNum(mainBillType) + ".id"),mainBillDym);
        }
        for (DynamicObject assistBillDym : assistBillDyms) {
            assistBillDymMap.put(assistBillDym.getLong(getEntryNameByEntityNum(assistBillType) + ".id"),assistBillDym);
        }
    }

    /**
     * Builds the select list from bookdate, then quotation if the entity defines it, then the
     * mapped extra fields. For im_purinbill this gives "bookdate,settlecurrency.amtprecision as
     * cryamtpresion,…", with quotation inserted if present.
     */
    private String getBillSelect(String billType) {
        StringBuilder selectBuild = new StringBuilder();
        selectBuild.append("bookdate");
        Set<String> billFields = MetadataServiceHelper.getDataEntityType(billType).getAllFields().keySet();
        // Checked against metadata so the query never requests a field the entity lacks.
        if (billFields.contains("quotation")) {
            selectBuild.append(",quotation");
        }

        // A type with no mapping gets only bookdate and possibly quotation.
        if (billSelectMap.get(billType) != null) {
            selectBuild.append(',');
            selectBuild.append(billSelectMap.get(billType));
        }
        return selectBuild.toString();
    }


    /**
     * Entry alias per entity: ap_finapbill gives detailentry, ar_revcfmbill gives entry, and any
     * other value gives billentry. These aliases must match the prefixes used in
     * getBillOtherSelect.
     */
    protected String getEntryNameByEntityNum(String entityNum) {
        String entryName = "billentry";
        if ("ap_finapbill".equals(entityNum)) {
            entryName = "detailentry";
        }
        if ("ar_revcfmbill".equals(entityNum)) {
            entryName = "entry";
        }
        return entryName;
    }

    /**
     * 获取不同核销类型的其他单据查询字段列表
     *  Map<String,String>
     *      key-单据类型编码
     *      value-相应的select字段信息
     */
    private Map<String, String> getBillOtherSelect() {
        // Every select string aliases its amount, price and quantity fields to the same names,
        // such as amount, baseamount, taxamt and unverifybaseqty, so readers use one set of names
        // for every bill type.
        Map<String,String> billOtherSelect = new HashMap<>(16);
        // 采购类单据
        String purBillSelect = "settlecurrency.amtprecision as cryamtpresion,currency.amtprecision as basecryamtpresion," +
                "billentry.id,billentry.amount as amount,billentry.curamount as baseamount," +
                "billentry.amountandtax as taxamt,billentry.curamountandtax as localtaxamt," +
                "billentry.actualprice as price,billentry.actualtaxprice as pricetax," +
                "billentry.intercostamt as intercostamt," +
                "billentry.baseqty as baseqty,billentry.unverifybaseqty as unverifybaseqty";
        // Same as the purchase list except for intercostamt.
        String otherImBillSelect = "settlecurrency.amtprecision as cryamtpresion,currency.amtprecision as basecryamtpresion," +
                "billentry.id,billentry.amount as amount,billentry.curamount as baseamount," +
                "billentry.amountandtax as taxamt,billentry.curamountandtax as localtaxamt," +
                "billentry.actualprice as price,billentry.actualtaxprice as pricetax," +
                "billentry.baseqty as baseqty,billentry.unverifybaseqty as unverifybaseqty";
        // The payable bill takes precisions from currency and basecurrency, and its entry fields
        // come from detailentry.
        String apBillSelect = "currency.amtprecision as cryamtpresion,basecurrency.amtprecision as basecryamtpresion," +
                "detailentry.id,detailentry.e_amount as amount,detailentry.e_amountbase as baseamount," +
                "detailentry.e_pricetaxtotal as taxamt,detailentry.e_pricetaxtotalbase as localtaxamt," +
                "detailentry.actprice as price,detailentry.actpricetax as pricetax," +
                "detailentry.intercostamt as intercostamt," +
                "detailentry.e_baseunitqty as baseqty,detailentry.unverifyquantity as unverifybaseqty";
        // Only the entry id is needed here, because it is used as the map key.
        String revcfmBillSelect = "entry.id";



        // im_purinbill and im_ospurinbill share the purchase list, while receipt, completion-in
        // and sales-out bills use the list without intercostamt.
        billOtherSelect.put("im_purinbill", purBillSelect);
        billOtherSelect.put("im_purreceivebill", otherImBillSelect);
        billOtherSelect.put("im_ospurinbill", purBillSelect);
        billOtherSelect.put("im_mdc_omcmplinbill", otherImBillSelect);
        billOtherSelect.put("ap_finapbill", apBillSelect);

        billOtherSelect.put("im_saloutbill", otherImBillSelect);
        billOtherSelect.put("ar_revcfmbill", revcfmBillSelect);



        return billOtherSelect;
    }


}
