/*
 * Jackson-bound backup target for SMB, holding server url, user name and password set through a
 * no-argument creator and property setters.
 */
package kd.bos.olapServer.backup

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * 支持smb方式的备份
 */
class SMBBackupFile @JsonCreator constructor() : BackupFile() {
    /**
     * SMB服务器地址
     */
    @JsonProperty("url")
    var url: String? = null

    /**
     * 用户名
     */
    @JsonProperty("userName")
    var userName: String? = null

    /**
     * 密码
     */
    @JsonProperty("password")
    var password: String? = null

    /**
     * The password is masked so that printing or logging the object does not reveal it.
     */
    override fun toString(): String {
        return "url:$url, userName:$userName, password: ***"
    }
}
