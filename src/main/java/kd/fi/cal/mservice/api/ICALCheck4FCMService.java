/*
 * One call that takes its parameters as a single string and answers with a string.
 */
package kd.fi.cal.mservice.api;

/**
 * 集团智慧月结（FCM）检查存货核算结账状态服务
 */
public interface ICALCheck4FCMService {

    String getCalSettleStatus(String params);
}
