/*
 * A BOTP conversion plugin that, after field mapping in a write-off push, overwrites each target
 * entry row's main write-off field with the sum of amounts passed in as conversion option
 * variables. It acts only when the option "writeoff_mainKey" is set. The keys "entryKey" and
 * "srcbillentrykey" name the target and source entries. Each source row's primary key is the
 * variable name under which its amount is stored.
 */
package kd.mpscmm.mscommon.writeoff.common.util;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;

/**
 * 自动下推调整插件
 */
public class WfAfterBotpPlugin extends AbstractConvertPlugIn {

    private static final Log logger = LogFactory.getLog(WfAfterBotpPlugin.class);

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        String mainKey = null;
        try{
            // For pushes not started by write-off, reading the variable can throw; the exception
            // is only logged, mainKey stays null and the method returns below.
            mainKey = this.getOption().getVariableValue("writeoff_mainKey");
        }catch (Exception ex){
            logger.info("非核销单据自动下推,",e);
            logger.info(ExceptionUtils.getExceptionStackTraceMessage(ex));
        }
        if(mainKey == null){
            return;
        }
        String variableValue = this.getOption().getVariableValue("entryKey");
        String srcEntryKey = this.getOption().getVariableValue("srcbillentrykey");
        ExtendedDataEntitySet dataEntitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entryRows = dataEntitySet.FindByEntityKey(variableValue);
        for(ExtendedDataEntity entryRow:entryRows){
            // "ConvertSource" holds the source rows merged into this target row.
            List<DynamicObject> srcRows = (List<DynamicObject>)entryRow.getValue("ConvertSource");
            BigDecimal count = new BigDecimal("0");
            for(DynamicObject row:srcRows){
                // The source entry's primary key is read through the mapped field property for
                // srcEntryKey plus ".id".
                Object pk = ((DynamicProperty) e.getFldProperties().get(srcEntryKey + ".id")).getValue(row);
                String rowString = this.getOption().getVariableValue(String.valueOf(pk));
                // Each variable must hold a decimal string. Two source rows whose variables are
                // "3" and "2.5" give 5.5; a missing or non-numeric value makes the BigDecimal
                // constructor throw.
                BigDecimal noWfCount = new BigDecimal(rowString);
                count = count.add(noWfCount);
            }
            entryRow.setValue(mainKey, count);
        }
    }



}
