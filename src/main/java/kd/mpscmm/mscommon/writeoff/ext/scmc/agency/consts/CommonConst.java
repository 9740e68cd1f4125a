/*
 * Holds shared string keys, fixed numeric ids and two BigDecimal values as public static final
 * members that other classes read without computing anything.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.agency.consts;

import java.math.BigDecimal;

public class CommonConst {

    /**
     * Same string as IM_SALOUTBILL in BillTplIsPushBatchValidator, so the two names can be used
     * interchangeably.
     */
    public final static String ENTITY_SALEOUTBILL = "im_saloutbill";

    public final static String DT="billentry";
    public final static String BASEUNIT="baseunit";
    public final static String BASEQTY="baseqty";
    public final static String QTYUNIT2ND="qtyunit2nd";
    public final static String UNIT="unit";
    public final static String BILLSTATUS="billstatus";
    public final static String BILL_TYPE="billtype";
    public final static String BIZ_ORG="bizorg";
    /**
     * SETTLECURRENCY below holds the same string, so either constant reads and writes the same
     * key.
     */
    public final static String SETTLE_CURRENCY="settlecurrency";
    /**
     * EXRATETABLE below holds the same string as this constant.
     */
    public final static String EX_RATE_TABLE="exratetable";
    public final static String TRANSACT_PATH="transactepath";
    public final static String SUPPLYTRANS="supplytrans";
    public final static String LASTUPDATEUSER="lastupdateuser";
    public final static String LASTUPDATETIME="lastupdatetime";
    public final static String BOOKDATE="bookdate";

    public final static String PRICE="price";
    public final static String PRICEANDTAX="priceandtax";
    public final static String TAXRATEID="taxrateid";
    public final static String TAXRATE="taxrate";
    public final static String DISCOUNTTYPE="discounttype";
    public final static String DISCOUNTRATE="discountrate";
    public final static String AMOUNT="amount";
    public final static String ISTAX="istax";
    public final static String CURRENCY="currency";
    public final static String SETTLECURRENCY="settlecurrency";
    public final static String EXCHANGERATE="exchangerate";
    public final static String EXRATETABLE="exratetable";
    public final static String EXRATEDATE="exratedate";
    public final static String PAYMODE="paymode";
    public final static String SETTLEMENTTYPE="settletype";
    public final static String RECCONDITION="reccondition";
    public final static String INVSCHEME="invscheme";
    public final static String QTY="qty";
    public final static String BIZTIME="biztime";
    public final static String BILLNO="billno";
    public final static String ORG="org";
    public final static String SEQ="seq";
    public final static String UNIT2ND="unit2nd";

    /**
     * The quantity keys from here on mostly come in pairs, one key containing "base" and one
     * without.
     */
    public final static String RETURNBASEQTY="returnbaseqty";
    public final static String REMAINRETURNBASEQTY="remainreturnbaseqty";

    public final static String RETURNQTY="returnqty";
    public final static String REMAINRETURNQTY="remainreturnqty";
    public final static String JOINPRICEQTY="joinpriceqty";
    public final static String REMAINJOINPRICEQTY="remainjoinpriceqty";

    public final static String REMAINJOINPRICEBASEQTY="remainjoinpricebaseqty";
    public final static String UNVERIFYBASEQTY="unverifybaseqty";
    public final static String UNVERIFYQTY="unverifyqty";

    /**
     * The four entrust keys form two pairs: verified and unverified, each with and without "base".
     */
    public final static String ENTRUSTVERIFYQTY="entrustverifyqty";
    public final static String ENTRUSTVERIFYBASEQTY="entrustverifybaseqty";
    public final static String ENTRUSTUNVERIFYQTY="entrustunverifyqty";
    public final static String ENTRUSTUNVERIFYBASEQTY="entrustunverifybaseqty";
    public final static String UNITMATERIAL_COST = "unitmaterialcost";
    public final static String MATERIAL_COST = "materialcost";


    /**
     * These four ids are boxed Long, so comparing them with another Long needs equals rather than
     * ==, which checks object identity outside the small cached range.
     */
    public final static Long INVSCHEM_DIRECTTRAN_PUR_IN = 1122217495324084224L;
    public final static Long INVSCHEM_DIRECTTRAN_SALE_OUT = 1122218749530032128L;
    public final static Long INVSCHEM_ENTRUST_SALEOUT = 1103399833190053888L;
    public final static Long INVSCHEM_ENTRUST_SALEOUT_BACK=1103403089127602176L;
    public final static String MASTERID="masterid";
    public final static String MATERIAL = "material";
    public final static String AUDIT_QTY="auditqty";
    public static final String QTYBIZUNIT="qtybizunit";
    public static final String BIZUNITRATE="bizunitrate";
    public static final String BIZUNIT="bizunit";
    public static final String PRICEQTY="priceqty";
    public static final String PRICEUNIT="priceunit";
    public static final String PRICEUNITRATE="priceunitrate";
    public static final String PRECISION="precision";
    public static final String PRECISIONACCOUNT="precisionaccount";
    /**
     * Same string as BILL_TYPE above.
     */
    public static final String BILLTYPE="billtype";
    public final static String DISCOUNTAMOUNT="discountamount";
    public final static String ACTUALPRICE="actualprice";
    public final static String ACTUALTAXPRICE="actualtaxprice";
    public final static String AMOUNTANDTAX="amountandtax";
    public final static String CURAMOUNT="curamount";
    public final static String CURTAXAMOUNT="curtaxamount";
    public final static String CURAMOUNTANDTAX="curamountandtax";
    public final static String TAXAMOUNT="taxamount";
    /**
     * Built from "100.0", so it has scale 1: compareTo against new BigDecimal("100") gives 0, but
     * equals gives false because equals also checks scale.
     */
    public static final BigDecimal ONEHUNDRED = new BigDecimal("100.0");

    /**
     * Primitive long, unlike the boxed ids above, so == against another long compares values
     * directly.
     */
    public static final long STANDARD_MATERIAL_GROUP=730148448254487552L;

    /**
     * Thirteen integer digits and two decimal places, with scale 2.
     */
    public static final BigDecimal MAX_BIGDECIMAL_VALUE = new BigDecimal("9999999999999.99");
}
