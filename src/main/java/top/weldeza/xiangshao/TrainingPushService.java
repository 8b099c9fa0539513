/*
 * Registers the JPush common service unchanged; the subclass adds no behavior.
 */
package top.weldeza.xiangshao;

import cn.jpush.android.service.JCommonService;

public class TrainingPushService extends JCommonService {
}
