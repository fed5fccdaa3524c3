// Stand-in for Tencent MSDK's RelationRet (MSDK is not here); this stand-in has no friends list.
package com.tencent.msdk.remote.api;

public class RelationRet {
}
