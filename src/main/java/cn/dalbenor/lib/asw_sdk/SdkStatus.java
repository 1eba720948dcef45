/*
 * States ASW_SDK uses to decide whether scan events register a device.
 */
package cn.dalbenor.lib.asw_sdk;

enum SdkStatus {
    None, Registering, Working;
}
