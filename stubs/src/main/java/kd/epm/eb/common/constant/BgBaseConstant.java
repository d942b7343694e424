// Stand-in for the host platform: constants of the budgeting application.
package kd.epm.eb.common.constant;

import kd.bos.db.DBRoute;

public class BgBaseConstant {

    public static final DBRoute epm = new DBRoute("epm");
}
