package com.galvodor.quicklink;

/**
 * Version records of the device components, as read by QLDevice.GetVersionInfo.
 */
class QLDeviceVersionInfo {
	String fsblVersionString;
	String bitFileVersionString;
	String ql2VersionString;
	int ql2MajorVer;
	int ql2MinorVer;
	int ql2ReleaseVer;
	int ql2BugFixVer;
	char hwBuildVer;
}
