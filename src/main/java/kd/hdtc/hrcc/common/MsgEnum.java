/*
 * Holds the configuration item messages shown to users; get() returns each one through the
 * platform resource manager, passing the stored Chinese text as default.
 */
package kd.hdtc.hrcc.common;

import kd.bos.dataentity.resource.ResManager;

/**
 * 提示信息
 */
public interface MsgEnum {

    /**
     * 配置项业务提示
     */
    enum BizModeMsgEnum {
        GROUP_NOT_EXIST("配置项分组不存在。"),
        PARENT_NODE_NOT_EXIST("上级分类未同步到配置树，同步失败。"),
        GROUP_NODE_NOT_EXIST("配置项分组未同步到配置树，同步失败。");

        private final String msg;

        BizModeMsgEnum(String msg) {
            this.msg = msg;
        }

        public String get() {
            // The key is the prefix plus the constant name, e.g.
            // BizModeMsgEnum_GROUP_NODE_NOT_EXIST, in the hdtc-hrcc-common project.
            return ResManager.loadKDString(msg, "BizModeMsgEnum_" + name(), "hdtc-hrcc-common");
        }
    }
}
