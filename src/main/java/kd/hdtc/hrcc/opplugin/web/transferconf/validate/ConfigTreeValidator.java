/*
 * Checks configuration category codes before save. Any non-preset entity with a non-blank number
 * must start with c_, or an error is attached to that entity. Blank numbers and preset entities
 * pass unchecked, and each entity is examined on its own.
 */
package kd.hdtc.hrcc.opplugin.web.transferconf.validate;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.hdtc.hrdbs.opplugin.validator.HDTCDataBaseValidator;

/**
 * 转入配置项目录校验器
 */
public class ConfigTreeValidator extends HDTCDataBaseValidator {

    @Override
    public void validate() {
        // Runs the base checks first; an empty batch then returns without further work.
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (ObjectUtils.isEmpty(dataEntities)) {
            return;
        }
        checkNumber(dataEntities);

    }

    private void checkNumber(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            String number = dynamicObject.getString("number");
            // For example, a non-preset number "tree1" fails, "c_tree1" passes, and a blank number
            // is not checked.
            if (StringUtils.isNotBlank(number) && !dynamicObject.getBoolean("issyspreset")
                && !number.startsWith("c_")) {
                String message = String.format(Locale.ROOT, ResManager.loadKDString(
                    "非预置数据编码需以“c_”开头，保存失败。", "ConfigTreeValidator_0", "hdtc-hrcc-opplugin",
                    new Object[0]), number);
                this.addErrorMessage(extendedDataEntity, message);
            }
        }
    }
}
