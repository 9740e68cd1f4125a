/*
 * Maps a write-off type id to a verify-relation code by checking it against WriteOffTypeIdConst
 * constants in a fixed order. Several ids share a code. HXLB_PURRECEIVE and
 * HXLB_PURRECEIVE_RED_FLUSH both give "appurreced". HXLB_PRODUCT_OM, HXLB_OM_PUR and
 * HXLB_SIMPLE_OM give "apomin", and the three _RED OM ids give "ominself". An id matching no
 * constant returns an empty string. A null id throws on the first compareTo.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;

/**
 * <p>获取核销关系</p>
 */
public class WfRecordVerifyRelationHelper {

    /**
     * 获取核销关系
     * @param writeOffTypeId 核销类型
     */
    public static String getVerifyRelation(Long writeOffTypeId){
        String VerifyRelation = "";
        // compareTo compares numeric values, so a boxed id matches a constant of equal value even
        // when they are not the same object.
        if(writeOffTypeId.compareTo(WriteOffTypeIdConst.HXLB_PUR) == 0){
            VerifyRelation = "appurin";
        }else if(writeOffTypeId.compareTo(WriteOffTypeIdConst.HXLB_PUR_RED_FLUSH) == 0){
            VerifyRelation = "purself";
        }else if(writeOffTypeId.compareTo(WriteOffTypeIdConst.HXLB_INVOICE_RED_FLUSH) == 0){
            VerifyRelation = "apfinself";
        }else if(writeOffTypeId.compareTo(WriteOffTypeIdConst.HXLB_PURRECEIVE) == 0){
            VerifyRelation = "appurreced";
        }else if(writeOffTypeId.compareTo(WriteOffTypeIdConst.HXLB_PURRECEIVE_RED_FLUSH) == 0){
            // The red-flush receive type returns the same code as the plain receive type above.
            VerifyRelation = "appurreced";
        }else if(writeOffTypeId.compareTo(WriteOffTypeIdConst.HXLB_PRODUCT_OM) == 0 || writeOffTypeId.compareTo(WriteOffTypeIdConst.HXLB_OM_PUR) == 0 || writeOffTypeId.compareTo(WriteOffTypeIdConst.HXLB_SIMPLE_OM) == 0){
            VerifyRelation = "apomin";
        }else if(writeOffTypeId.compareTo(WriteOffTypeIdConst.HXLB_PRODUCT_OM_RED) == 0 || writeOffTypeId.compareTo(WriteOffTypeIdConst.HXLB_SIMPLE_OM_RED) == 0 || writeOffTypeId.compareTo(WriteOffTypeIdConst.HXLB_PUR_OM_RED) == 0){
            VerifyRelation = "ominself";
        }else if(writeOffTypeId.compareTo(WriteOffTypeIdConst.HXLB_SALE) == 0){
            VerifyRelation = "arsalout";
        }else if(writeOffTypeId.compareTo(WriteOffTypeIdConst.HXLB_OUT_RED_FLUSH) == 0){
            VerifyRelation = "salself";
        }else if(writeOffTypeId.compareTo(WriteOffTypeIdConst.HXLB_REVCF_RED_FLUSH) == 0){
            VerifyRelation = "arfinself";
        }
        return VerifyRelation;
    }

}
