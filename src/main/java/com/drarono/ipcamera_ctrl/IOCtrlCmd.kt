/*
 * Lists the integer command codes sent to and from the camera, grouped into IPC, system,
 * peripheral and user ranges bounded by BEGIN and END markers. Requests sit on even codes with
 * their response one higher, e.g. SET_VOLUME_REQ 0x1042 and SET_VOLUME_RESP 0x1043, while event
 * codes stand alone. Some BEGIN markers share their code with the range's first request, which is
 * why fromInt takes the last match. All codes fit in 16 bits, with INVALID at 0xffff above
 * USER_END.
 */
package com.drarono.ipcamera_ctrl

enum class IOCtrlCmd(val value: Int) {
    /* <=================================== CMD 错误码 =====================================>*/
    LDT_IOCTRL_INVALID                      (0xffff),
    /**
     * Lies below every BEGIN..END range and has no response partner.
     */
    LDT_IOCTRL_DEVICE_EVENT                 (0x1),              //设备事件

    /* <=================================== IPC CMD ========================================>*/
    LDT_IOCTRL_IPC_BEGIN                    (0x1000),
    /**
     * Shares 0x1000 with LDT_IOCTRL_IPC_BEGIN; fromInt(0x1000) returns this request, the constant
     * declared last.
     */
    LDT_IOCTRL_IPC_VIDEO_START_REQ          (0x1000),
    /**
     * Each response code is its request code plus one; pairs must keep that spacing.
     */
    LDT_IOCTRL_IPC_VIDEO_START_RESP         (0x1001),
    LDT_IOCTRL_IPC_VIDEO_STOP_REQ           (0x1002),
    LDT_IOCTRL_IPC_VIDEO_STOP_RESP          (0x1003),

    LDT_IOCTRL_IPC_SPEAKER_START_REQ        (0x1004),
    LDT_IOCTRL_IPC_SPEAKER_START_RESP       (0x1005),
    LDT_IOCTRL_IPC_SPEAKER_STOP_REQ         (0x1006),
    LDT_IOCTRL_IPC_SPEAKER_STOP_RESP        (0x1007),

    //视频解码器开关
    LDT_IOCTRL_IPC_VIDEO_DECODE_START_REQ   (0x1008),
    LDT_IOCTRL_IPC_VIDEO_DECODE_START_RESP  (0x1009),
    LDT_IOCTRL_IPC_VIDEO_DECODE_STOP_REQ    (0x100a),
    LDT_IOCTRL_IPC_VIDEO_DECODE_STOP_RESP   (0x100b),

    LDT_IOCTRL_IPC_MIC_START_REQ            (0x100c),
    LDT_IOCTRL_IPC_MIC_START_RESP           (0x100d),
    LDT_IOCTRL_IPC_MIC_STOP_REQ             (0x100e),
    LDT_IOCTRL_IPC_MIC_STOP_RESP            (0x100f),

    /**
     * From 0x1010 to 0x1023, settings come in blocks of four: a GET request and response, then a
     * SET request and response.
     */
    LDT_IOCTRL_IPC_GET_VIDEO_FMT_REQ        (0x1010),
    LDT_IOCTRL_IPC_GET_VIDEO_FMT_RESP       (0x1011),
    LDT_IOCTRL_IPC_SET_VIDEO_QUALITY_REQ    (0x1012),
    LDT_IOCTRL_IPC_SET_VIDEO_QUALITY_RESP   (0x1013),

    LDT_IOCTRL_IPC_GET_SPEAKER_FMT_REQ      (0x1014),
    LDT_IOCTRL_IPC_GET_SPEAKER_FMT_RESP     (0x1015),
    LDT_IOCTRL_IPC_SET_SPEAKER_FMT_REQ      (0x1016),
    LDT_IOCTRL_IPC_SET_SPEAKER_FMT_RESP     (0x1017),

    /**
     * Codes 0x1018 to 0x101b are left unassigned, so fromInt on them throws.
     */
    LDT_IOCTRL_IPC_GET_MIC_FMT_REQ          (0x101c),
    LDT_IOCTRL_IPC_GET_MIC_FMT_RESP         (0x101d),
    LDT_IOCTRL_IPC_SET_MIC_FMT_REQ          (0x101e),
    LDT_IOCTRL_IPC_SET_MIC_FMT_RESP         (0x101f),

    LDT_IOCTRL_IPC_GET_RECORD_MODE_REQ      (0x1020),
    LDT_IOCTRL_IPC_GET_RECORD_MODE_RESP     (0x1021),
    LDT_IOCTRL_IPC_SET_RECORD_MODE_REQ      (0x1022),
    LDT_IOCTRL_IPC_SET_RECORD_MODE_RESP     (0x1023),

    LDT_IOCTRL_IPC_MUSIC_CONTROL_REQ        (0x1030),
    LDT_IOCTRL_IPC_MUSIC_CONTROL_RESP       (0x1031),
    /**
     * A lone code with no request or response partner.
     */
    LDT_IOCTRL_IPC_MUSIC_EVENT              (0x1032),

    //音量控制
    LDT_IOCTRL_IPC_GET_VOLUME_REQ           (0x1040),
    LDT_IOCTRL_IPC_GET_VOLUME_RESP          (0x1041),
    LDT_IOCTRL_IPC_SET_VOLUME_REQ           (0x1042),
    LDT_IOCTRL_IPC_SET_VOLUME_RESP          (0x1043),

    /**
     * Jumps to 0x1100, leaving 0x1044 to 0x10FF unassigned.
     */
    LDT_IOCTRL_IPC_LIST_EVENT_REQ           (0x1100),
    LDT_IOCTRL_IPC_LIST_EVENT_RESP          (0x1101),

    /*文件列表*/
    LDT_IOCTRL_IPC_LIST_SDCARD_REQ          (0x1110),
    LDT_IOCTRL_IPC_LIST_SDCARD_RESP         (0x1111),
    LDT_IOCTRL_IPC_MEDIA_PLAYBACK_CTRL_REQ  (0x1112),
    LDT_IOCTRL_IPC_MEDIA_PLAYBACK_CTRL_RESP (0x1113),

    /*播放列表*/
    LDT_IOCTRL_IPC_SET_PLAYLIST_REQ         (0x1114),
    LDT_IOCTRL_IPC_SET_PLAYLIST_RESP        (0x1115),
    LDT_IOCTRL_IPC_SET_FAVORITE_REQ         (0x1116),
    LDT_IOCTRL_IPC_SET_FAVORITE_RESP        (0x1117),

    /**
     * Sits at the top of the 0x1110 block; 0x1118 to 0x111E are unassigned.
     */
    LDT_IOCTRL_IPC_PLAYBACK_EVENT           (0x111F),

    /**
     * No command reaches this marker, so fromInt(0x1FFF) returns the marker itself.
     */
    LDT_IOCTRL_IPC_END                      (0x1FFF),

    /*<=================================== SYS CMD ========================================>*/
    LDT_IOCTRL_SYS_BEGIN                    (0x2000),

    /**
     * Shares 0x2000 with LDT_IOCTRL_SYS_BEGIN; fromInt(0x2000) yields this request.
     */
    LDT_IOCTRL_SYS_SET_PASSWORD_REQ         (0x2000),
    LDT_IOCTRL_SYS_SET_PASSWORD_RESP        (0x2001),
    LDT_IOCTRL_SYS_GET_DEVICE_INFO_REQ      (0x2002),
    LDT_IOCTRL_SYS_GET_DEVICE_INFO_RESP     (0x2003),

    //Wi-Fi 热点
    LDT_IOCTRL_SYS_GET_WIFI_LIST_REQ        (0x2004),
    LDT_IOCTRL_SYS_GET_WIFI_LIST_RESP       (0x2005),

    LDT_IOCTRL_SYS_SET_WIFI_INFO_REQ        (0x2006),
    LDT_IOCTRL_SYS_SET_WIFI_INFO_RESP       (0x2007),

    //网络信息查询、网络测速
    LDT_IOCTRL_SYS_GET_NET_INFO_REQ         (0x2008),
    LDT_IOCTRL_SYS_GET_NET_INFO_RESP        (0x2009),

    /**
     * Codes 0x200A and 0x200B are unassigned.
     */
    LDT_IOCTRL_SYS_SET_TIME_REQ             (0x200C),
    LDT_IOCTRL_SYS_SET_TIME_RESP            (0x200D),

    //sNTP同步时间
    LDT_IOCTRL_SYS_UPDATE_NTP_REQ           (0x200E),
    LDT_IOCTRL_SYS_UPDATE_NTP_RESP          (0x200F),

    /*OTA 升级*/
    LDT_IOCTRL_SYS_CHECK_OTA_REQ            (0x2100),
    LDT_IOCTRL_SYS_CHECK_OTA_RESP           (0x2101),
    LDT_IOCTRL_SYS_START_OTA_REQ            (0x2102),
    LDT_IOCTRL_SYS_START_OTA_RESP           (0x2103),

    /**
     * Codes 0x3000 to 0x7FFF lie in no range; the peripheral range begins at 0x8000.
     */
    LDT_IOCTRL_SYS_END                      (0x2FFF),

    /*<=================================== PERIPHERAL CMD ==================================>*/
    LDT_IOCTRL_PERIPHERAL_BEGIN             (0x8000),

    //PTZ 云台
    LDT_IOCTRL_SET_PTZ_REQ                  (0x8000),
    /**
     * The request just above shares 0x8000 with PERIPHERAL_BEGIN and has no note of its own;
     * fromInt(0x8000) returns that request as the later constant.
     */
    LDT_IOCTRL_SET_PTZ_RESP                 (0x8001),
    LDT_IOCTRL_GET_PTZ_REQ                  (0x8002),
    LDT_IOCTRL_GET_PTZ_RESP                 (0x8003),

    //IR 灯
    LDT_IOCTRL_GET_IR_MODE_REQ              (0x8004),
    LDT_IOCTRL_GET_IR_MODE_RESP             (0x8005),
    LDT_IOCTRL_SET_IR_MODE_REQ              (0x8006),
    LDT_IOCTRL_SET_IR_MODE_RESP             (0x8007),

    //温湿度传感器
    LDT_IOCTRL_GET_DHT_SENSOR_CURRENT_REQ   (0x8008),   //读取温湿度传感器的实时数据
    LDT_IOCTRL_GET_DHT_SENSOR_CURRENT_RESP  (0x8009),   //温湿度传感器的实时数据

    LDT_IOCTRL_GET_DHT_SENSOR_HISTORY_REQ   (0x800a),   //读取温湿度传感器的历史数据
    LDT_IOCTRL_GET_DHT_SENSOR_HISTORY_RESP  (0x800b),   //温湿度传感器的历史数据

    LDT_IOCTRL_SET_ALARM_TEMPERATURE_REQ    (0x800c),   //设置温度报警参数
    LDT_IOCTRL_SET_ALARM_TEMPERATURE_RESP   (0x800d),   //温度报警参数设置结果

    LDT_IOCTRL_GET_ALARM_TEMPERATURE_REQ    (0x800e),   //获取温度报警参数
    LDT_IOCTRL_GET_ALARM_TEMPERATURE_RESP   (0x800f),   //温度报警参数

    LDT_IOCTRL_SET_ALARM_HUMIDITY_REQ       (0x8010),   //设置湿度报警参数
    LDT_IOCTRL_SET_ALARM_HUMIDITY_RESP      (0x8011),   //湿度报警参数设置结果

    LDT_IOCTRL_GET_ALARM_HUMIDITY_REQ       (0x8012),   //获取湿度报警参数
    LDT_IOCTRL_GET_ALARM_HUMIDITY_RESP      (0x8013),   //湿度报警参数

    //声音报警
    LDT_IOCTRL_SET_ALARM_SOUND_REQ          (0x8100),   //设置声音报警状态
    /**
     * The sound alarm pair starts a new block at 0x8100, after the 0x8000 to 0x8013 sensor codes.
     */
    LDT_IOCTRL_SET_ALARM_SOUND_RESP         (0x8101),   //报警状态设置结果

    LDT_IOCTRL_GET_ALARM_SOUND_REQ          (0x8102),   //获取声音报警状态
    LDT_IOCTRL_GET_ALARM_SOUND_RESP         (0x8103),   //报警状态

    //外置存储器
    LDT_IOCTRL_DISK_INFO_REQ                (0x8180),
    /**
     * Storage codes form another block at 0x8180.
     */
    LDT_IOCTRL_DISK_INFO_RESP               (0x8181),

    LDT_IOCTRL_DISK_FORMAT_REQ              (0x8182),
    LDT_IOCTRL_DISK_FORMAT_RESP             (0x8183),

    /**
     * Codes 0x9000 to 0x9FFF lie in no range.
     */
    LDT_IOCTRL_PERIPHERAL_END               (0x8FFF),

    /*<=================================== USER CMD ========================================>*/
    LDT_IOCTRL_USER_BEGIN                   (0xA000),

    /**
     * Nothing is declared between USER_BEGIN and USER_END, so only these two markers resolve in
     * that range.
     */
    LDT_IOCTRL_USER_END                     (0xFFFE);

    /**
     * values() returns a fresh array on each call, so every lookup copies and scans all constants.
     */
    companion object {
        /**
         * Returns the last constant declared with the value, so a code shared with a range's BEGIN
         * marker gives the command, and throws NoSuchElementException for unknown codes rather
         * than mapping them to LDT_IOCTRL_INVALID.
         */
        fun fromInt(value: Int) = values().last { it.value == value }
    }
}
