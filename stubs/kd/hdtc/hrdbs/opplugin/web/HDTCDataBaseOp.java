/* Stand-in for the platform library: the base of the app's operation plug-ins. */
package kd.hdtc.hrdbs.opplugin.web;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class HDTCDataBaseOp extends AbstractOperationServicePlugIn {
}
