/*
 * Keeps an entry row's prices, tax, discounts and amounts consistent, in both the settlement
 * currency and the local currency, whenever one of them is edited. calByChange handles header
 * edits and calByEntryChange handles row edits; each maps the field key to a calBy* chain of small
 * cal* steps. The steps read and write fields through getValue/setValue, and each step reads what
 * an earlier step in the same chain wrote, so the order of the steps matters. hasTax (the istax
 * flag) decides which side is taken as given: the tax-inclusive price and amount, or the pre-tax
 * ones. The rounding scales come from the precision fields, which initPrecision fills from the
 * header currencies.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper.im;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.consts.CommonConst;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.consts.DiscountTypeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses inherit every linkage chain; the protected calBy* methods can be overridden to change
 * the chain for a single field key.
 */
public abstract class AbstractTaxAlgorithm extends AbstractAlgorithm{
	protected static Log log = LogFactory.getLog(AbstractTaxAlgorithm.class);
	/**
	 * The scale used to round settlement-currency amounts; the local-currency fields use
	 * curAmountPrecision. Both start at 2 and change only in initPrecision.
	 */
	protected int amountPrecision = 2;
	protected int curAmountPrecision = 2;
	/**
	 * Unit prices and per-unit discounts are divided to this scale. No code here changes it.
	 */
	protected int pricePrecision = 10;
	protected int curPricePrecision = 10; 
	/**
	 * These are compared with the header quotation value. If the quotation matches neither code,
	 * every currency conversion below leaves its result at zero.
	 */
	private static final String DIRECT_QUTATION = "0";
	private static final String INDIRECT_QUTATION = "1";
	/**
	 * Used only to detect a 100% discount rate in calAmountAndTax. BigDecimal.compareTo ignores
	 * scale, so a stored rate of 100 or 100.00 also matches.
	 */
	private final static BigDecimal ONE_HUNDRED = new BigDecimal("100.0"); //100

	/**
	 * Reads amtprecision from the settlement currency and from the local currency. When a header
	 * currency is absent, the matching precision keeps its current value (2 at first). The results
	 * apply only to calculations that run after this call.
	 */
	protected void initPrecision() {
		DynamicObject currency = (DynamicObject)getValue("settlecurrency");
		if (currency != null) {
			this.amountPrecision = currency.getInt("amtprecision");
		}

		DynamicObject curCurrency = (DynamicObject)getValue("currency");
		if (curCurrency != null) {
			this.curAmountPrecision = curCurrency.getInt("amtprecision");
		}
	}
	
	/**
	  * 修改头字段联动计算
	  */
	public boolean calByChange(String key) {
		// Returns true only for the four header keys it handles, so the caller can tell whether
		// any recalculation took place. Any other key changes nothing and returns false.
		boolean hasCal = true;
		switch (key) {
		// A new currency, business date or exchange rate changes only the conversion into the
		// local currency. The settlement-currency amounts stay as they are, and only the
		// local-currency fields are recomputed.
		case "currency":
			calByExchangeRate();
			break;
		case "biztime":
			calByExchangeRate();
			break;
		case "exchangerate":
			calByExchangeRate();
			break;
		// Changing the settlement currency works the other way round: the local-currency amounts
		// are held fixed and every settlement-currency field is derived back from them.
		case "settlecurrency":
			//结算币种修改，重新计算金额每一项
			calBySettleCurrency();
			break;
		default:
			hasCal = false;
			break;
		}
		
		return hasCal;
	}

	/**
	  * 汇率修改时各个金额的换算计算
	  */
	private void calByExchangeRate() {
		// Runs calEntryCurFileds for each row. Each row converts its settlement amounts using the
		// header rate and quotation.
		int size = getEntrySize();
		//根据结算币别金额计算本位币金额
		for (int i = 0; i < size; i++) {
			//根据汇率，计算当前金额、当前税额、当前含税金额
			calEntryCurFileds(i);
		}
	}
	/**
	 * 结算币别修改，重新换算金额
	 */
	private void calBySettleCurrency() {
		// For each row, the settlement amount is first recovered from the local amount. Tax, the
		// other amount and the local tax follow, then the prices are derived from the amounts. The
		// discount amount is computed only after the prices, because it reads the price, and the
		// actual prices come last because they read the discount amount and the amounts.
		int size = getEntrySize();
		/*
		 * 根据汇率后，结算币别的金额发生了修改，根据汇率不一致，各个金额的计算顺序有区别
		 */
		//如果含税
		if (hasTax()) {
			// In tax-inclusive mode the chain starts from the local tax-inclusive amount. In
			// pre-tax mode it starts from the local pre-tax amount, with each amount derived from
			// the one computed before it.
			for (int i = 0; i < size; i++) {
				/*
				 * 按照逆序计算
				 */
				//根据本位币含税金额计算含税金额
				calAmountAndTaxByCur(i);
				//计算税额
				calTaxAmount(i);
				//计算本位币税额
				calCurTaxAmount(i);
				//计算不含税金额
				calAmount(i);
				//计算本位币不含税金额
				calCurAmount(i);
				//计算税后单价（含折扣）
				calTaxPriceByAmountAndTax(i);
				//计算不含税单价
				calPrice(i);
				//折扣额
				calDiscountAmount(i);
				//计算实际单价
				calActualPrice(i);
				//计算含税实际单价
				calActualTaxPrice(i);
			}
		} else {
			//不含税
			for (int i = 0; i < size; i++) {
				/*
				 * 按照逆序计算
				 */
				//计算不含税金额
				calAmountByCur(i);
				//计算税额
				calTaxAmount(i);
				//计算本位币税额
				calCurTaxAmount(i);
				//计算含税金额
				calAmountAndTax(i);
				//计算本位币含税金额
				calCurAmountAndTax(i);
				//计算不含税单价（含折扣）
				calPriceByAmount(i);
				//计算含税单价
				calPriceAndTax(i);
				//折扣额
				calDiscountAmount(i);
				//计算实际单价
				calActualPrice(i);
				//计算含税实际单价
				calActualTaxPrice(i);
			}
		}
	}
	
	/**
	  * 修改分录字段联动计算
	  */
	public boolean calByEntryChange(String key,int index) {
		// Returns true when the key names a row field that has a chain, and false otherwise, in
		// which case nothing is written. index selects the entry row, and every step in the chain
		// uses that same row.
		boolean hasCal = true;
		switch (key) {
			case "qty":
				calByQty(index);
				break;
			// An edit to the second-unit quantity is handled the same way as an edit to the
			// quantity.
			case "qtyunit2nd":
				calByQty(index);
				break;
			case "price":
				//计算 单价（含税）、折扣额, 再计算金额
				calByPrice(index);
				break;
			case "taxrate": 
				//按含税与否重新计算单价、折扣额, 再计算金额
				calByTaxRate(index);
				break;
			case "priceandtax":
				//计算单价（不含税）、折扣额, 再计算金额
				calByPriceAndTax(index);
				break;
			case "discounttype":
				calByDiscountType(index);
				break;
			case "discountrate":
				//计算折扣额, 再计算金额、实际单价
				calByDiscountRate(index);
				break;
			case "discountamount":
				//计算折扣率, 再计算金额、实际单价
				calByDiscountAmount(index);
				break;
			case "actualprice":
				//计算折扣率，含税实际单价，前计算金额
				calByActualPrice(index);
				break;
			case "actualtaxprice":
				//计算折扣率，不含税实际单价，前计算金额
				calByActualTaxPrice(index);
				break;
			case "taxamount":
				//计算本位币税额及相关金额
				calByTaxAmount(index);
				break;
			case "amount":
				//计算本位币金额、税额、含税金额，然后是单价
				calByAmount(index);
				break;
			case "amountandtax":
				//计算税额、不含税金额，然后是含税单价、不含税单价
				calByAmountAndTax(index);
				break;
			// Keys with no case here return false and leave the row as it is.
			default:
				hasCal = false;
				break;
		}
		
		return hasCal;
	}

	/**
	  * 当数量修改联动字段计算
	  */
	protected void calByQty(int index) {
		// The price on the side given by the tax mode is kept, and the other price is derived from
		// it. Next the discount amount is computed, since it depends on the quantity. Then come
		// the settlement amounts, the local amounts, and finally the actual prices, which read the
		// new discount amount and amounts.
		if (hasTax()) {
			//含税下，计算单价（不含税）否则计算单价（含税）
			calPrice(index);
		} else {
			calPriceAndTax(index);
		}
		//折扣额
		calDiscountAmount(index);
		//计算各项金额(按照修改金额默认计算金额、税额、含税金额等等)
		calEntryAmountFileds(index);
		//计算各项本位币金额(按照修改金额默认计算本位币金额、本位币税额、本位币含税金额等等)
		calEntryCurFileds(index);
		//计算实际单价
		calActualPrice(index);
		//计算含税实际单价
		calActualTaxPrice(index);
	}
	
	/**
	  * 当单价修改后 联动字段计算
	  */
	protected void calByPrice(int index) {
		//根据不含税单价和税率计算含税单价
		calPriceAndTax(index);
		//折扣额
		calDiscountAmount(index);
	    //计算各项金额
		calEntryAmountFileds(index);
		//计算各项本位币金额
		calEntryCurFileds(index);
		//计算实际单价
		calActualPrice(index);
		//计算含税实际单价
		calActualTaxPrice(index);
	}
	
	/**
	  * 当税率修改后 联动字段计算
	  */
	protected void calByTaxRate(int index) {
		// In tax-inclusive mode the tax-inclusive price stays fixed and the pre-tax price is
		// derived from it; in pre-tax mode it is the other way round. Either way the full price
		// chain runs again with the new rate.
		if (hasTax()) {
			//根据含税单价重新计算
			calByPriceAndTax(index);
		} else {
			calByPrice(index);
		}
	}
	
	/**
	  * 当价含税修改后 联动字段计算
	  */
	protected void calByPriceAndTax(int index) {
		//根据含税单价和税率计算不含税单价
		calPrice(index);
		//折扣额
		calDiscountAmount(index);
		//计算各项金额
		calEntryAmountFileds(index);
		//计算各项本位币金额
		calEntryCurFileds(index);
		//计算实际单价
		calActualPrice(index);
		//计算含税实际单价
		calActualTaxPrice(index);
	}
	
	/**
	  * 当折扣类型修改后 联动字段计算
	  */
	protected void calByDiscountType(int index) {
		//折扣额
		calDiscountAmount(index);
		//计算各项金额
		calEntryAmountFileds(index);
		//计算各项本位币金额
		calEntryCurFileds(index);
		//计算实际单价
		calActualPrice(index);
		//计算含税实际单价
		calActualTaxPrice(index);
	}

	/**
	  * 当折扣额修改后 联动字段计算
	  */
	protected void calByDiscountAmount(int index) {
		//计算折扣率
		calDiscountRate(index);
		//计算各项金额
		calEntryAmountFileds(index);
		//计算各项本位币金额
		calEntryCurFileds(index);
		//计算实际单价
		calActualPrice(index);
		//计算含税实际单价
		calActualTaxPrice(index);
	}

	/**
	  * 当单价折扣修改后 联动字段计算
	  */
	protected void calByDiscountRate(int index) {
		//计算折扣额
		calDiscountAmount(index);
		//计算各项金额
		calEntryAmountFileds(index);
		//计算各项本位币金额
		calEntryCurFileds(index);
		//计算实际单价
		calActualPrice(index);
		//计算含税实际单价
		calActualTaxPrice(index);
	}

	/**
	 * An edited tax amount is taken as given. In tax-inclusive mode the tax-inclusive amount stays
	 * and the pre-tax amount becomes the difference; otherwise the pre-tax amount stays and the
	 * tax-inclusive amount becomes the sum. Prices and discounts are not touched.
	 */
	protected void calByTaxAmount(int index) {
		if (hasTax()) {
			//计算本位币税额
			calCurTaxAmount(index);
			//计算不含税金额
			calAmount(index);
			//计算本位币不含税金额
			calCurAmount(index);
		} else {
			//计算本位币税额
			calCurTaxAmount(index);
			//计算含税金额
			calAmountAndTax(index);
			//计算本位币含税金额
			calCurAmountAndTax(index);
		}
	}
	
	/**
	  * 当实际单价（不含税）修改后 联动字段计算
	  */
	protected void calByActualPrice(int index) {
		 //计算实际折扣率次数
		 calDiscountRateByActualPrice(index);
		 //计算折扣额
		 calDiscountAmount(index);
		 //计算各项金额
		 calEntryAmountFileds(index);
		 //计算各项本位币金额
		 calEntryCurFileds(index);
		 //计算含税实际单价
		 calActualTaxPrice(index);
	}
	
	/**
	  * 当实际单价（含税）修改后 联动字段计算
	  */
	protected void calByActualTaxPrice(int index) {
		 //计算实际折扣率次数
		 calDiscountRateByActualTaxPrice(index);
		 //计算折扣额
		 calDiscountAmount(index);
		 // In tax-inclusive mode the tax-inclusive amount comes from the tax-inclusive price and
		 // the discount just derived, and tax and the pre-tax amount are split out of it. In
		 // pre-tax mode the pre-tax amount is built first and the other two follow from it. The
		 // actual tax-inclusive price is the input here, so only actualprice is recomputed at the
		 // end.
		 if (hasTax()) {
			 //根据含税单价和折扣计算含税金额
			 calAmountAndTaxByActualTaxPrice(index);
			 //计算税额
			 calTaxAmount(index);
			 //计算不含税金额
			 calAmount(index);
		 } else {
			 //计算不含税金额
			 calAmount(index);
			 //计算税额
			 calTaxAmount(index);
			 //计算含税金额
			 calAmountAndTax(index);
		 }
		 //计算各项本位币金额
		 calEntryCurFileds(index);
		 //计算实际单价
		 calActualPrice(index);
	}
	
	/**
	  * 当金额修改后 联动字段计算,修改不含税金额后，重新计算其他的金额
	  */
	protected void calByAmount(int index) {
		//计算本位币金额
		calCurAmount(index);
		//计算税额
		calTaxAmount(index);
		//计算本位币税额
		calCurTaxAmount(index);
		//计算含税金额
		calAmountAndTax(index);
		//计算本位币含税金额
		calCurAmountAndTax(index);
		//计算不含税单价（含折扣）
		calPriceByAmount(index);
		//计算含税单价
		calPriceAndTax(index);
		//计算折扣额
		calDiscountAmount(index);
		//计算实际单价
		calActualPrice(index);
		//计算含税实际单价
		calActualTaxPrice(index);
	}
	
	/**
	  * 当含税金额修改后 联动字段计算
	  */
	protected void calByAmountAndTax(int index) {
		//计算本位币含税金额
		calCurAmountAndTax(index);
		//计算税额
		calTaxAmount(index);
		//计算本位币税额
		calCurTaxAmount(index);
		//计算不含税金额
		calAmount(index);
		//计算本位币不含税金额
		calCurAmount(index);
		//计算税后单价（含折扣）
		calTaxPriceByAmountAndTax(index);
		//计算不含税单价
		calPrice(index);
		//折扣额
		calDiscountAmount(index);
		//计算实际单价
		calActualPrice(index);
		//计算含税实际单价
		calActualTaxPrice(index);
	}
	
	/**
	  * 根据含税单价计算不含税单价
	  * 价税分离
	  */
	private void calPrice(int index) {
		
		// Separates tax out of the tax-inclusive price: price = priceandtax / (1 + taxrate/100).
		// For example, 113 at a rate of 13 gives 113 / 1.13 = 100, at pricePrecision. Rounding
		// mode 4 is BigDecimal's ROUND_HALF_UP.
		BigDecimal taxPrice = getNullToZero("priceandtax", index);
		//税率
		BigDecimal taxRate = getNullToZero("taxrate", index);

		BigDecimal price = BigDecimal.ZERO;
		//含税单价为空，不用计算价税分离
		if (taxPrice == null) {

		} else {
			BigDecimal zero = BigDecimal.ZERO;
			BigDecimal one = BigDecimal.ONE;
			// The rate is divided to two more decimal places than it already has, so no digits are
			// lost. A rate of 13 (scale 0) becomes 0.13, and 6.5 (scale 1) becomes 0.065.
			BigDecimal ONEHUNDRED = CommonConst.ONEHUNDRED;
			//税率百分比换算
            taxRate = taxRate == null ? zero : taxRate.divide(ONEHUNDRED, taxRate.scale() + 2, 4);
            //价税分离
            price = taxPrice.divide(one.add(taxRate), pricePrecision, 4);
		}
		
		//设置单价
		setValue("price", price, index);
	}	
	
	/**
	  * 根据不含税单价计算含税单价
	  */
	private void calPriceAndTax(int index) {
		//单价
		BigDecimal price = getNullToZero("price", index);
		//税率
		BigDecimal taxRate = getNullToZero("taxrate", index);
		// The reverse of calPrice: priceandtax = price × (1 + taxrate/100), rounded to
		// pricePrecision. For example, 100 at a rate of 13 gives 113. A zero rate copies the price
		// across.
		BigDecimal taxPrice = BigDecimal.ZERO;
		BigDecimal one = BigDecimal.ONE;
		BigDecimal ONEHUNDRED = CommonConst.ONEHUNDRED; //100
		//税率百分比换算
		taxRate = taxRate.divide(ONEHUNDRED, taxRate.scale() + 2, 4);
		//税后单价 = 不含税单价*（1+税率）
		taxPrice = price.multiply(one.add(taxRate));
		
		//保留单价的精度
		taxPrice = taxPrice.setScale(pricePrecision, 4);

		setValue("priceandtax", taxPrice, index);
	}
	
	//计算单价（不含税）
	protected void calPriceByAmount (int index) {
		//折扣类型
		String curType = (String) getValue("discounttype",index);
		//不含折扣项单价
		BigDecimal price = BigDecimal.ZERO;
		//数量
		BigDecimal qty = getNullToZero("qty",index);
		// When the quantity is zero the method returns early without writing, so the stored price
		// is kept rather than set to zero.
		if(qty.compareTo(BigDecimal.ZERO) == 0){
			return ;
		}
		//不含税金额
		BigDecimal amount = getNullToZero("amount",index);
		// With no discount type, price = amount / qty. For example, 180 / 4 = 45. A zero amount
		// writes a price of 0.
		if (StringUtils.isEmpty(curType)) {
			if (amount.compareTo(BigDecimal.ZERO) != 0) {
				//使用金额/数量计算单价
				price = amount.divide(qty, pricePrecision, 4);
			}
		} else {
			// A discount-type code that DiscountTypeEnum.get does not recognise causes an early
			// return, so the price is left unchanged.
			DiscountTypeEnum type = DiscountTypeEnum.get(curType);
			if(null == type) {
				return;
			}
			//折扣
			BigDecimal discount = getNullToZero("discountrate",index);
			switch (type) {
				// 折扣率
				case DISRATE: 
					// Under the rate type, discountrate holds a percentage, so the price before
					// discount = amount / (qty × (1 − rate/100)). For example, 180 / (4 × 0.9) =
					// 50.
					if (amount.compareTo(BigDecimal.ZERO) != 0) {
						if (discount.compareTo(BigDecimal.ZERO) != 0) {
							discount = discount.divide(CommonConst.ONEHUNDRED, discount.scale() + 2, 4);
						}
						// At a 100% discount the divisor would be zero. In that case the price
						// stays at 0.
						if (discount.compareTo(BigDecimal.ONE) != 0) {
							price = amount.divide(qty.multiply(BigDecimal.ONE.subtract(discount)), pricePrecision, 4); 
						}
					}
					break;
				// Under these two types, discountrate holds a discount per unit rather than a
				// percentage. The price before discount is the per-unit amount plus that discount:
				// 180 / 4 + 5 = 50.
				case UNITDIS://单折扣额
				case AMT://折后单价
					if (amount.compareTo(BigDecimal.ZERO) != 0) {
						price = amount.divide(qty,pricePrecision,4).add(discount);
					}
					break;
				// With an explicit "no discount" type, the result is the same as with an empty
				// type: amount / qty.
				case NULL: 
					if (amount.compareTo(BigDecimal.ZERO) != 0) {
						price = amount.divide(qty, pricePrecision, 4);
					}
				default:
					break;
			}
		}
		//设置不含税单价(不含折扣)
		setValue("price", price, index);
	}
	
	//计算含税单价
	protected void calTaxPriceByAmountAndTax(int index) {
		//折扣类型
		String curType = (String) getValue("discounttype",index);
		//含折扣项含税单价
		BigDecimal taxPrice = BigDecimal.ZERO;
		//数量
		BigDecimal qty = getNullToZero("qty",index);
		// Mirrors calPriceByAmount on the tax-inclusive side: amountandtax and qty give
		// priceandtax. The same early returns apply for a zero quantity and an unknown type.
		if(qty.compareTo(BigDecimal.ZERO) == 0){
			return ;
		}
		//含税金额
		BigDecimal itemAmount = getNullToZero("amountandtax",index);
		if (StringUtils.isEmpty(curType)) {
			if (itemAmount.compareTo(BigDecimal.ZERO) != 0) {
				//使用金额/数量计算单价
				taxPrice = itemAmount.divide(qty, pricePrecision, 4);
			}
		} else {
			DiscountTypeEnum type = DiscountTypeEnum.get(curType);
			if(null == type) {
				return;
			}
			//折扣
			BigDecimal discount = getNullToZero("discountrate",index);
			switch (type) {
				// 折扣率
				case DISRATE: 
					// For example, a tax-inclusive amount of 203.4 at qty 4 and rate 10 gives
					// 203.4 / 3.6 = 56.5. At a rate of 100 the tax-inclusive price stays at 0.
					if (itemAmount.compareTo(BigDecimal.ZERO) != 0) {
						if (discount.compareTo(BigDecimal.ZERO) != 0) {
							discount = discount.divide(CommonConst.ONEHUNDRED, discount.scale() + 2, 4);
						}
						if (discount.compareTo(BigDecimal.ONE) != 0) {
							taxPrice = itemAmount.divide(qty.multiply(BigDecimal.ONE.subtract(discount)), pricePrecision, 4); 
						}
					}
					break;
				// The per-unit discount stored in discountrate is added back onto the per-unit
				// tax-inclusive amount.
				case UNITDIS://单折扣额
				case AMT://折后单价
					if (itemAmount.compareTo(BigDecimal.ZERO) != 0) {
						taxPrice = itemAmount.divide(qty,pricePrecision,4).add(discount);
					}
					break;
				case NULL: 
					if (itemAmount.compareTo(BigDecimal.ZERO) != 0) {
						taxPrice = itemAmount.divide(qty, pricePrecision, 4);
					}
				default:
					break;
			}
		}
		//设置含税单价(不含折扣)
		setValue("priceandtax", taxPrice, index);
	}
	
	/**
	  * 计算折扣率次数
	  */
	private void calDiscountRate(int index) {
		 //折扣率的精度
		 int DISCOUNTRATE_PRECISION = 4;
		 // Works the discount amount back into discountrate. The meaning of the stored value
		 // depends on the type: a percentage to 4 decimal places for the rate type, or a per-unit
		 // discount at pricePrecision otherwise.
		 BigDecimal taxPrice = getNullToZero("priceandtax",index);//含税单价
		 BigDecimal taxRate = getNullToZero("taxrate",index);//税率
		 BigDecimal qty = getNullToZero("qty",index);//数量
		 BigDecimal discountAmount = getNullToZero("discountamount",index);//单项折扣额
		 String curType = (String) getValue("discounttype",index);//折扣类型
		 BigDecimal discountRate = BigDecimal.ZERO;//折扣率
		 
		 // When the quantity or the tax-inclusive price is zero, or the type is empty,
		 // discountrate is reset to 0. An unrecognised type returns without writing.
		 if((BigDecimal.ZERO.compareTo(qty) != 0) && (BigDecimal.ZERO.compareTo(taxPrice )!= 0) && StringUtils.isNotEmpty(curType)) {
			 DiscountTypeEnum type = DiscountTypeEnum.get(curType);
			 if(null == type) {
				 return;
			 }
			 switch (type) {
			  	 case DISRATE://折扣率
				 // rate = discountamount × 100 / (qty × priceandtax). For example, 20 × 100 / (4 ×
				 // 50) = 10.0000, which inverts the rate case of calDiscountAmount.
				 discountRate = discountAmount
							  .multiply(CommonConst.ONEHUNDRED)
							  .divide(qty.multiply(taxPrice), DISCOUNTRATE_PRECISION, 4);
			 	 break;
			   	 case UNITDIS://单折扣额
			   	 case AMT://	折后单价
			   	 //含税时，计算折扣率的时候直接使用单项折扣额/数量
			   	 if (hasTax()) {
			   		// The discount amount is kept in tax-inclusive terms. In tax-inclusive mode
			   		// the per-unit discount is therefore discountamount / qty; for example, 22.6 /
			   		// 4 = 5.65.
			   		discountRate = discountAmount.divide(qty, pricePrecision, 4);
			   	 } else {
			   		//不含税时，单项折扣额/（数量*（1+税率））
			   		 taxRate = taxRate.divide(CommonConst.ONEHUNDRED, taxRate.scale() + 2, 4);
			   		 // In pre-tax mode the per-unit discount is stored pre-tax, so the tax factor
			   		 // is divided out. For example, 22.6 / (4 × 1.13) = 5.
			   		 discountRate = discountAmount.divide(qty.multiply(BigDecimal.ONE.add(taxRate)), pricePrecision, 4);
			   	 }
				 break;
				default:
				 break;
			 }
		 }
		 // Runs whenever the branches above compute a value, and also when a zero or empty input
		 // leaves the value at 0.
		 setValue("discountrate", discountRate, index);
	}
	
	/**
	  * 根据实际不含税单价计算折扣率次数
	  */
	protected void calDiscountRateByActualPrice(int index) {
		 //折扣率的精度
		 int DISCOUNTRATE_PRECISION = 4;
		 // Derives discountrate from the gap between price and actualprice. With an empty type it
		 // writes 0, and with an unrecognised type it returns without writing.
		 BigDecimal price = getNullToZero("price",index);
		 BigDecimal actualPrice = getNullToZero("actualprice",index);
		 String curType = (String) getValue("discounttype",index);
		 BigDecimal discountRate = BigDecimal.ZERO;
		 if (StringUtils.isNotEmpty(curType)) {
			 DiscountTypeEnum type = DiscountTypeEnum.get(curType);
			 if (null == type) {
				 return;
			 }
			 switch (type) {
			   //折扣率
			   case DISRATE:
			     if(BigDecimal.ZERO.compareTo(price) != 0) {
			   	   // (price − actual) × 100 / price. For example, (50 − 45) × 100 / 50 = 10.0000.
			   	   // When the price is zero the rate stays 0, so there is no division.
			   	   discountRate = price.subtract(actualPrice)
						 			   .multiply(CommonConst.ONEHUNDRED)
					   			   .divide(price, DISCOUNTRATE_PRECISION, 4);
			     }
			     break;
			   //单折扣额、折后单价
			   case UNITDIS:
			   case AMT:
				 // Per-unit discount = price − actual price. For example, 50 − 45 = 5. The
				 // difference is stored unrounded.
				 discountRate = price.subtract(actualPrice);
				 break;
			   default:
				 break;
			 }
		 }
		 setValue("discountrate", discountRate, index);
	}
	
	/**
	  * 根据实际含税单价计算折扣率次数
	  */
	private void calDiscountRateByActualTaxPrice(int index) {
		 //折扣率的精度
		 int DISCOUNTRATE_PRECISION = 4;
		 // Does the same as calDiscountRateByActualPrice but works from the tax-inclusive price
		 // and the actual tax-inclusive price.
		 BigDecimal price = getNullToZero("priceandtax",index);
		 BigDecimal actualPrice = getNullToZero("actualtaxprice",index);
		 String curType = (String) getValue("discounttype",index);
		 BigDecimal discountRate = BigDecimal.ZERO;
		 if (StringUtils.isNotEmpty(curType)) {
			 DiscountTypeEnum type = DiscountTypeEnum.get(curType);
			 if (null == type) {
				 return;
			 }
			 switch (type) {
			   //折扣率
			   case DISRATE:
			     if (BigDecimal.ZERO.compareTo(price) != 0) {
			   	   discountRate = price.subtract(actualPrice)
						 			   .multiply(CommonConst.ONEHUNDRED)
					   			   .divide(price, DISCOUNTRATE_PRECISION, 4);
			     }
			     break;
			   //单折扣额、折后单价
			   case UNITDIS:
			   case AMT:
			     // The difference between the tax-inclusive prices is a tax-inclusive per-unit
			     // discount. This matches the stored value in tax-inclusive mode.
			     discountRate = price.subtract(actualPrice);
			     // In pre-tax mode, discountrate holds a pre-tax per-unit discount, so the tax
			     // factor is removed. For example, (56.5 − 50.85) / 1.13 = 5.
			     if (!hasTax()) {
			    	 BigDecimal taxRate = getNullToZero("taxrate",index);
			    	 taxRate = taxRate.divide(CommonConst.ONEHUNDRED, taxRate.scale() + 2, 4);
			    	 discountRate = discountRate.divide(BigDecimal.ONE.add(taxRate), pricePrecision, 4);
			     }
				 break;
			   default:
				 break;
			 }
		 }
		 setValue("discountrate", discountRate, index);
	}
	
	/**
	  * 计算折扣额
	  */
	public void calDiscountAmount (int index) {
		//公用单价
		BigDecimal price = getNullToZero("priceandtax",index);
		// Whatever the tax mode, the discount amount is always based on the tax-inclusive price.
		// With an empty type it is reset to 0, and with an unknown type it is left unchanged.
		BigDecimal qty = getNullToZero("qty",index);
		//折扣率
		BigDecimal discountRate = getNullToZero("discountrate",index);
		String curType = (String) getValue("discounttype",index);
		BigDecimal discountAmount = BigDecimal.ZERO;
		if (StringUtils.isNotEmpty(curType)) {
			DiscountTypeEnum type = DiscountTypeEnum.get(curType);
			if(null==type) {
				return;
			}
			// Rate type: discountamount = priceandtax × qty × rate/100, rounded to
			// amountPrecision. For example, 50 × 4 × 0.10 = 20.00.
			switch (type) {
			   //折扣率
			   case DISRATE:
				   //单项折扣额=（数量*公用折扣率*含税单价）
				   discountAmount =  price.multiply(qty)
						   //折扣百分比换算公用折扣率/100
						   .multiply(discountRate.divide(CommonConst.ONEHUNDRED, discountRate.scale() + 2, 4))
						   .setScale(amountPrecision, 4);
				   break;
			   //单折扣额、折后单价
			   case UNITDIS:
			   case AMT:
			     // Per-unit types in tax-inclusive mode: the per-unit discount is already
			     // tax-inclusive, so discountamount = qty × discountrate. For example, 4 × 5.65 =
			     // 22.60.
			     if (hasTax()) {
				   //单项折扣额=数量*公用折扣率
				   discountAmount = qty.multiply(discountRate).setScale(amountPrecision, 4);
			     } else {
		           // In pre-tax mode the pre-tax per-unit discount is grossed up by (1 +
		           // taxrate/100). For example, 4 × 5 × 1.13 = 22.60, which keeps the discount
		           // amount in tax-inclusive terms.
		           BigDecimal taxRate = getNullToZero("taxrate",index);
		           //税率百分比换算/100
		           taxRate =taxRate.divide(CommonConst.ONEHUNDRED, discountRate.scale() + 2, 4);
			       //单项折扣额=数量*公用折扣率*（1+税率）
		           discountAmount = qty.multiply(discountRate)
		        		   			   .multiply(BigDecimal.ONE.add(taxRate))
		        		   			   .setScale(amountPrecision, 4);
			     }
			   default:
			     break;
			 }
		}
		
		setValue("discountamount", discountAmount, index);
	}
	
	/**
	  * 计算实际不含税单价
	  */
	private void calActualPrice (int index) {
	     //单项折扣额
	     BigDecimal discountAmount = getNullToZero("discountamount",index);
	     // With no discount, the actual price is just the unit price.
	     if(BigDecimal.ZERO.compareTo(discountAmount) == 0) {
	    	 BigDecimal price = getNullToZero("price",index);
	    	 setValue("actualprice", price, index);
	    	 
	    	 return;
	     }
	     
	     //金额
	     BigDecimal amount = getNullToZero("amount",index);
	     //数量
	     BigDecimal qty = getNullToZero("qty",index);
	     
	     // Once a discount applies, the actual price is the already-discounted amount divided by
	     // qty. For example, 180 / 4 = 45. It is 0 when the amount or the quantity is zero.
	     if ((BigDecimal.ZERO.compareTo(amount) != 0) && (BigDecimal.ZERO.compareTo(qty) != 0)) {
	    	 //实际单价 = 金额 / 数量
	    	 BigDecimal price = amount.divide(qty, pricePrecision, 4);
	    	 setValue("actualprice", price, index);
	     } else {
	    	 //实际单价 = 0
	    	 setValue("actualprice", BigDecimal.ZERO, index);
	     }
	}
	
	/**
	  * 计算实际含税单价
	  */
	private void calActualTaxPrice(int index) {
		 //单项折扣额
	     BigDecimal discountAmount = getNullToZero("discountamount",index);
	     // This is the tax-inclusive twin of calActualPrice. It uses priceandtax when there is no
	     // discount, and otherwise amountandtax / qty.
	     if(BigDecimal.ZERO.compareTo(discountAmount) == 0) {
	    	 BigDecimal taxPrice = getNullToZero("priceandtax",index);
	    	 setValue("actualtaxprice", taxPrice, index);
	    	 
	    	 return;
	     }
	     //含税金额
	     BigDecimal amountAndTax = getNullToZero("amountandtax",index);
	     //数量
	     BigDecimal qty = getNullToZero("qty",index);
	     
	     // For example, 203.4 / 4 = 50.85, which is the tax-inclusive price after discount.
	     if ((BigDecimal.ZERO.compareTo(amountAndTax) != 0) && (BigDecimal.ZERO.compareTo(qty) != 0)) {
	    	 //实际含税单价 = 含税金额 / 数量
	    	 BigDecimal taxPrice = amountAndTax.divide(qty, pricePrecision, 4);
	    	 setValue("actualtaxprice", taxPrice, index);
	     } else {
	    	 //实际单价 = 0
	    	 setValue("actualtaxprice", BigDecimal.ZERO, index);
	     }
	}

	/**
	  *根据实际单价含税折扣率计算含税金额
	  */
	private void calAmountAndTaxByActualTaxPrice (int index) {
		 // In tax-inclusive mode, the tax-inclusive amount is built from the tax-inclusive price,
		 // the quantity and the discountrate derived from the actual price. In pre-tax mode it is
		 // simply amount + tax.
		 if(hasTax()) {
			BigDecimal priceAndTax = getNullToZero("priceandtax",index);
			//数量
			BigDecimal qty = getNullToZero("qty",index);
			//默认含税金额为0
			BigDecimal taxAmount = BigDecimal.ZERO;
			//公用折扣率
			BigDecimal discountRate = getNullToZero("discountrate",index);
            String curType = (String) getValue("discounttype",index);

            if (StringUtils.isNotEmpty(curType)) {
                DiscountTypeEnum type = DiscountTypeEnum.get(curType);
                if (null == type) {
                    return;
                }
                switch (type) {
                // 折扣率：含税金额 = （数量*（1-折扣百分比）*含税单价）
                case DISRATE:
                    // For example, 56.5 × 4 × (1 − 0.10) = 203.4. This product is not passed
                    // through setScale.
                    taxAmount = priceAndTax.multiply(qty)
                            .multiply(BigDecimal.ONE.subtract(discountRate.divide(CommonConst.ONEHUNDRED, discountRate.scale() + 2, 4)));
                    break;
                // 单折扣额:含税金额=（含税单价-折扣额）*数量
                case UNITDIS:
                // 折后单价:含税金额=含税折后单价*数量
                case AMT:
                    // Per-unit types: (priceandtax − per-unit discount) × qty. For example, (56.5
                    // − 5.65) × 4 = 203.40.
                    taxAmount = qty.multiply(priceAndTax.subtract(discountRate))
                            .setScale(amountPrecision, 4);
                    break;
                // 无折扣:含税金额=含税单价*数量
				case NULL: 
					taxAmount = qty.multiply(priceAndTax)
		 	 		    .setScale(amountPrecision, 4);
                default:
                    break;
                }
            } else {
                //无折扣类型:含税金额=含税单价*数量
				taxAmount = qty.multiply(priceAndTax)
						.setScale(amountPrecision, 4);
			}
            // The value is written for every recognised type and for an empty type, but not for an
            // unknown code, which has already returned.
            setValue("amountandtax", taxAmount, index);
		 }else {
			//不含税金额
			BigDecimal amount = getNullToZero("amount",index);
			//税额
			BigDecimal tax = getNullToZero("taxamount",index);
			//含税金额=不含税金额+税额
			BigDecimal taxAmount = amount.add(tax);
			// The pre-tax side is given in this mode, so only the sum is formed. No discount or
			// rounding is applied here.
			setValue("amountandtax", taxAmount, index);
		 }
	}
	

	/**
	  * 计算含税金额
	  */
	private void calAmountAndTax(int index) {
		// In tax-inclusive mode: amountandtax = qty × priceandtax − discountamount. For example, 4
		// × 56.5 − 22.60 = 203.40. In pre-tax mode it is amount + taxamount instead.
		if (hasTax()) {
			BigDecimal priceAndTax = getNullToZero("priceandtax",index);
			//数量
			BigDecimal qty = getNullToZero("qty",index);
			//默认含税金额为0
			BigDecimal taxAmount = BigDecimal.ZERO;
			//折扣额
			BigDecimal discountAmount = getNullToZero("discountamount",index);
			//折扣百分比
			BigDecimal discountRate = getNullToZero("discountrate",index);
			//折扣类型
			String curType = (String) getValue("discounttype",index);
			// At a 100% rate discount the product is rounded before the discount is subtracted,
			// because the discount amount was rounded from the same product. For example, with 3 ×
			// 33.335 = 100.005, both round to 100.01 and the result is exactly 0.00. Subtracting
			// first would give −0.005, which rounds half up to −0.01.
			if (DiscountTypeEnum.DISRATE.getValue().equals(curType) && discountRate.compareTo(ONE_HUNDRED) == 0) {
				taxAmount = qty.multiply(priceAndTax).setScale(amountPrecision, 4).subtract(discountAmount);
			} else {
				taxAmount = qty.multiply(priceAndTax).subtract(discountAmount)
						.setScale(amountPrecision, 4);
			}
			// This check runs before the value is stored, so a value that is too large is never
			// written.
			setTaxAmountErrorTip(taxAmount);
			setValue("amountandtax", taxAmount, index);
		} else {
			//不含税金额
			BigDecimal amount = getNullToZero("amount",index);
			//税额
			BigDecimal tax = getNullToZero("taxamount",index);
			//含税金额=不含税金额+税额
			BigDecimal taxAmount = amount.add(tax);
			setTaxAmountErrorTip(taxAmount);
			setValue("amountandtax", taxAmount, index);
		}
	
	}
	
	/**
	  * 填充含税金额时，如果超过允许的最大值，抛出异常提示
	  */
    public static void setTaxAmountErrorTip(BigDecimal taxAmount) {
    	// Throws KDBizException with a coded message when the amount is greater than
    	// CommonConst.MAX_BIGDECIMAL_VALUE. A value exactly equal to that limit is allowed.
    	if (taxAmount.compareTo(CommonConst.MAX_BIGDECIMAL_VALUE) > 0) {
			throw new KDBizException(
					CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_MAX_TAX_AMOUNT()));
		}
	}
	
	/**
	  * 本位币含税金额、汇率推算出含税金额
	  */
	private void calAmountAndTaxByCur (int index) {

		//汇率数值
		BigDecimal exchangeRate = getNullToZero("exchangerate");
		//本位币含税金额
		BigDecimal curAmountAndTax = getNullToZero("curamountandtax",index);
		
		//默认含税金额为0
		BigDecimal amountAndTax = BigDecimal.ZERO;
		
		// Inverts the header conversion. With a zero rate or a zero local amount the result is 0,
		// and so is it when the quotation is neither code.
		if (BigDecimal.ZERO.compareTo(exchangeRate) != 0 && BigDecimal.ZERO.compareTo(curAmountAndTax) != 0) {
			//获取汇率标价方式
			Object quotation = getValue("quotation");
			// Direct quotation: local = amount × rate, so amount = local / rate. For example, 791
			// / 7 = 113.00. Indirect quotation multiplies instead.
			if (DIRECT_QUTATION.equals(quotation)) {
				//直接标价法下，含税金额 = 本位币含税金额 / 汇率
				amountAndTax = curAmountAndTax.divide(exchangeRate, amountPrecision, RoundingMode.HALF_UP);	
			} else if (INDIRECT_QUTATION.equals(quotation)) {
				//间接标价法下，含税金额 = 本位币含税金额 * 汇率
				amountAndTax = curAmountAndTax.multiply(exchangeRate).setScale(amountPrecision, RoundingMode.HALF_UP);	
			}
		}
		setValue("amountandtax", amountAndTax, index);
	}
		
	/**
	  * 计算本位币含税的金额
	  */
	private void calCurAmountAndTax(int index) {
		// In tax-inclusive mode the local tax-inclusive amount is converted from the settlement
		// amount, and the local pre-tax amount later comes from the difference. In pre-tax mode it
		// is the sum of the local amount and the local tax, so the local figures always add up
		// exactly.
		if (hasTax()) {
			//含税金额
			BigDecimal taxAmount = getNullToZero("amountandtax",index);
			//汇率
			BigDecimal exchangerate = getNullToZero("exchangerate");
			//默认本位币的含税金额为零
			BigDecimal localTaxAmount = BigDecimal.ZERO;
			
			//获取汇率标价方式
			Object quotation = getValue("quotation");
			//直接标价法
			if(DIRECT_QUTATION.equals(quotation)) {
				//本位币 = 金额 * 汇率
				localTaxAmount = taxAmount.multiply(exchangerate).setScale(curAmountPrecision,RoundingMode.HALF_UP);//保留本位币金额精度
			} else if(INDIRECT_QUTATION.equals(quotation)) {
				// Under indirect quotation a zero rate leaves the local amount at 0 instead of
				// dividing by zero. The direct branch multiplies, so a zero rate there also gives
				// 0.
				if (exchangerate.compareTo(BigDecimal.ZERO) != 0) {
					//间接标价法，本位币 = 金额 / 汇率 
					localTaxAmount = taxAmount.divide(exchangerate, curAmountPrecision,RoundingMode.HALF_UP);
				}
			}
			setValue("curamountandtax", localTaxAmount, index);
		} else {
			//本位币不含税金额
	        BigDecimal LocalAmount = getNullToZero("curamount",index);
			//本位币税额
	        BigDecimal LocalTax = getNullToZero("curtaxamount",index);
	        //本位币含税金额
	        BigDecimal LocalTaxAmount = LocalAmount.add(LocalTax);
			// The sum is not rounded again. Both parts were already rounded to curAmountPrecision.
			setValue("curamountandtax", LocalTaxAmount, index);
		}
	}
	
	/**
	  *计算税额
	  */
	private void calTaxAmount(int index) {
		// In tax-inclusive mode the tax is carved out of the total: tax = amountandtax × r / (1 +
		// r). For example, 113 × 0.13 / 1.13 = 13.00. A zero total or a zero rate gives 0.
		if (hasTax()) {
			//获取含税金额
			BigDecimal taxAmount = getNullToZero("amountandtax",index);
			//获取税率
			BigDecimal taxRate = getNullToZero("taxrate",index);
			//默认税额为0
			BigDecimal tax = BigDecimal.ZERO;
			if ((BigDecimal.ZERO.compareTo(taxAmount) != 0) && (taxRate.compareTo(BigDecimal.ZERO)) != 0) {
				//税率换算
				taxRate = taxRate.divide(CommonConst.ONEHUNDRED,taxRate.scale() + 2, 4);
				//税额等于（含税金额*税率）/（1+税率）
				tax = taxAmount.multiply(taxRate).divide(taxRate.add(BigDecimal.ONE), amountPrecision, 4);
			}
			// The tax is written even when it is 0, which clears any earlier tax after the rate is
			// set to zero.
			setValue("taxamount", tax, index);
		} else {
			//不含税金额
			BigDecimal amount = getNullToZero("amount",index);
			//获取税率
			BigDecimal taxRate = getNullToZero("taxrate",index);
			//默认税额等于0
			BigDecimal tax = BigDecimal.ZERO;
			// In pre-tax mode the tax is added on top: tax = amount × r. For example, 100 × 0.13 =
			// 13.00, rounded to amountPrecision.
			if ((BigDecimal.ZERO.compareTo(amount) != 0) && (taxRate.compareTo(BigDecimal.ZERO)) != 0) {
				//税率换算
				taxRate = taxRate.divide(CommonConst.ONEHUNDRED,taxRate.scale() + 2, 4);
				tax = amount.multiply(taxRate).setScale(amountPrecision, 4);
			}
			
			setValue("taxamount", tax, index);
		}
	}
	
	/**
	  *计算本位币税额
	  */
	private void calCurTaxAmount(int index) {
		//获取报价方式
		Object quotation = getValue("quotation");
		//获取税额
		BigDecimal tax = getNullToZero("taxamount",index);
		//获取汇率
		BigDecimal exchangerate = getNullToZero("exchangerate");
		//默认本位币税额为0
		BigDecimal localTax = BigDecimal.ZERO;
		
		// The tax is converted independently of the other amounts. Direct quotation multiplies by
		// the rate and indirect quotation divides. If the quotation is neither code, the local tax
		// is 0.
		if (DIRECT_QUTATION.equals(quotation)) {
			//直接标价法 本位币税额 = 税额 * 汇率
			localTax = tax.multiply(exchangerate).setScale(curAmountPrecision, RoundingMode.HALF_UP);
		} else if (INDIRECT_QUTATION.equals(quotation)) {
			if (exchangerate.compareTo(BigDecimal.ZERO) != 0) {
				//间接标价法 本位币税额 = 税额 / 汇率
				localTax = tax.divide(exchangerate, curAmountPrecision, RoundingMode.HALF_UP);
			}
		}
		
		setValue("curtaxamount", localTax, index);
		
	}
	
	/**
	  *计算不含税金额
	  */
	private void calAmount(int index) {
		// In tax-inclusive mode the pre-tax amount is the difference, amountandtax − taxamount.
		// This keeps amount + tax equal to the total without any new rounding.
		if (hasTax()) {
			//含税金额
			BigDecimal taxAmount = getNullToZero("amountandtax",index);
			//税额
			BigDecimal tax = getNullToZero("taxamount",index);
			//不含税金额
			BigDecimal amount = taxAmount.subtract(tax);
			
			setValue("amount", amount, index);
		} else {
			//单价
			BigDecimal price = getNullToZero("price",index);
			//数量
			BigDecimal qty = getNullToZero("qty",index);
			//默认不含税金额为0
			BigDecimal amount = BigDecimal.ZERO;
			//公用折扣率
			BigDecimal discountRate = getNullToZero("discountrate",index);
			//折扣类型
			String curType = (String) getValue("discounttype",index);
			// In pre-tax mode the amount is built from price and quantity according to the
			// discount type. An empty type means no discount. An unknown type returns without
			// writing.
			if (StringUtils.isNotEmpty(curType)) {
				DiscountTypeEnum type = DiscountTypeEnum.get(curType);
				if(null == type) {
					return;
				}
				switch (type) {
				// 折扣率:不含税金额 = （数量*（1-折扣百分比）*不含税单价）
				case DISRATE: 
					// 折扣百分比换算
					BigDecimal reDiscountRate = discountRate.divide(CommonConst.ONEHUNDRED, discountRate.scale() + 2, 4);
					// For example, 50 × 4 × (1 − 0.10) = 180.00.
					amount = price.multiply(qty)
									  .multiply(BigDecimal.ONE.subtract(reDiscountRate))
									  .setScale(amountPrecision, 4);
					break;
				// 单折扣额:不含税金额=（不含税单价-折扣额）*数量
				case UNITDIS: 
				// 折后单价:不含税金额=不含税折后单价*数量
				case AMT: 
					// Here discountrate holds a per-unit discount: (50 − 5) × 4 = 180.00.
					amount = qty.multiply(price.subtract(discountRate))
							    .setScale(amountPrecision, 4);
					 break;
				// 无折扣:不含税金额=不含税单价*数量
				case NULL:
					amount = qty.multiply(price)
	 	 		    .setScale(amountPrecision, 4);
				default:
					break;
				}
			} else {
				//无折扣类型:不含税金额=不含税单价*数量
				amount = qty.multiply(price)
						.setScale(amountPrecision, 4);
			}
			
			setValue("amount", amount, index);
		}
	}
	
	/**
	  *本位币金额、汇率推算出金额
	  */
	private void calAmountByCur (int index) {

		//汇率数值
		BigDecimal exchangeRate = getNullToZero("exchangerate");
		//本位币不含税金额
		BigDecimal curAmount = getNullToZero("curamount",index);
		
		//默认不含税金额为0
		BigDecimal amount = BigDecimal.ZERO;
		
		// Inverse of the pre-tax conversion. The local amount is divided by the rate under direct
		// quotation and multiplied by it under indirect quotation. It stays 0 when the rate or the
		// local amount is zero.
		if (BigDecimal.ZERO.compareTo(exchangeRate) != 0 && BigDecimal.ZERO.compareTo(curAmount) != 0) {
			Object quotation = getValue("quotation");
			if (DIRECT_QUTATION.equals(quotation)) {
				//直接标价法下，不含税金额 = 本位币不含税金额 / 汇率
				amount = curAmount.divide(exchangeRate, amountPrecision, 4);
			} else if (INDIRECT_QUTATION.equals(quotation)) {
				//间接标价法下，不含税金额 = 本位币不含税金额 * 汇率
				amount = curAmount.multiply(exchangeRate).setScale(amountPrecision, 4);
			}
		}
		
		setValue("amount", amount, index);
	}
	
	/**
	  * 计算本位币的不含税金额
	  */
	private void calCurAmount(int index) {
		// In tax-inclusive mode the local pre-tax amount is the difference of two values that were
		// converted earlier. calCurAmountAndTax and calCurTaxAmount must run first.
		if (hasTax()) {
			//本位币含税金额
			BigDecimal LocalTaxAmount = getNullToZero("curamountandtax",index);
			//本位币税额
			BigDecimal LocalTax = getNullToZero("curtaxamount",index);
			//本位币不含税金额
			BigDecimal LocalAmount = LocalTaxAmount.subtract(LocalTax);
			setValue("curamount", LocalAmount, index);
		} else {
			//获取不含税金额
			BigDecimal amount = getNullToZero("amount",index);
			//汇率
			BigDecimal exchangerate = getNullToZero("exchangerate");
			//取报价方式
			Object quotation = getValue("quotation");
			//默认本位币的不含税金额为零
			BigDecimal localTaxAmount = BigDecimal.ZERO;
			
			// In pre-tax mode the settlement amount is converted directly. For example, 100 at a
			// direct rate of 7 gives 700.00. If the quotation is neither code, the result stays 0.
			if (DIRECT_QUTATION.equals(quotation)) {
				//直接标价法 本位币不含税金额 = 不含税金额 * 汇率
				localTaxAmount = amount.multiply(exchangerate).setScale(curAmountPrecision,RoundingMode.HALF_UP);//保留本位币金额精度
			} else {
				if (exchangerate.compareTo(BigDecimal.ZERO) != 0) {
					//间接标价法 本位币不含税金额 = 不含税金额 / 汇率
					if (INDIRECT_QUTATION.equals(quotation)) {
						localTaxAmount = amount.divide(exchangerate, curAmountPrecision,RoundingMode.HALF_UP);
					}
				}
			}
			setValue("curamount", localTaxAmount, index);
		}
	}
	
	/**
	  * 计算各项金额
	  */
	protected void calEntryAmountFileds(int index) {
		// Each of the three steps reads the value that the previous step wrote. In tax-inclusive
		// mode the chain runs total → tax → difference; in pre-tax mode it runs amount → tax →
		// sum.
		if (hasTax()) {
			//计算含税金额
			calAmountAndTax(index);
			//计算税额
			calTaxAmount(index);
			//计算不含税金额
			calAmount(index);
		} else {
			//计算不含税金额
			calAmount(index);
			//计算税额
			calTaxAmount(index);
			//计算含税金额
			calAmountAndTax(index);
		}
		
	}
	
	/**
	  * 计算各项金额 ,只计算不含税的
	  */
	protected void calEntryAmountFiledsValue(int index) {
		//计算不含税金额
		calAmountValue(index);
	}
	
	/**
	 * Plain qty × price, rounded to amountPrecision. It ignores the discount and tax and updates
	 * no other field.
	 */
	private void calAmountValue(int index) {
		//单价
		BigDecimal price = getNullToZero("price",index);
		//数量
		BigDecimal qty = getNullToZero("qty",index);
		//默认不含税金额为0
		BigDecimal amount = BigDecimal.ZERO;
		
		// For example, 4 × 45 = 180.00. A missing quantity or price gives 0.00.
		amount = qty.multiply(price).setScale(amountPrecision, 4);
		setValue("amount", amount, index);
	}
	
	/**
	  * 计算各项本位币金额
	*/
	protected void calEntryCurFileds(int index) {
		// Uses the same order as calEntryAmountFileds. The given side is converted, then the tax,
		// and the remaining local amount is derived from the two. This way the local total equals
		// the local amount plus the local tax.
		if (hasTax()) {
			//本位币含税金额
			calCurAmountAndTax(index);
			//本位币税额
			calCurTaxAmount(index);
			//本位币不含税金额
			calCurAmount(index);
		} else {
			//本位币不含税金额
			calCurAmount(index);
			//本位币税额
			calCurTaxAmount(index);
			//本位币含税金额
			calCurAmountAndTax(index);
		}
	}

	//是否含税
	public boolean hasTax() {
		// The istax header value must hold a non-null Boolean, because the cast unboxes it
		// directly.
		boolean isTax = (boolean) getValue("istax");
		return isTax;
	}
}
