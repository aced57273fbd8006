/*
 * Stand-in: replaces the served Tinker 1.9.14 PatchResult (the build compiles it over the unpacked
 * library class). It keeps every member of the served class and adds the fields that
 * start/hotfix/XkTinkerResultService reads; 1.9.14's patch service fills only the served ones.
 */
package com.tencent.tinker.lib.service;

import java.io.Serializable;

public class PatchResult implements Serializable {
    public boolean isSuccess;
    public String rawPatchFilePath;
    public long costTime;
    public Throwable e;
    public String patchVersion;

    public int type;
    public long totalCostTime;
    public long dexCostTime;
    public long soCostTime;
    public long resCostTime;
    public boolean useEmergencyMode;
    public boolean isOatGenerated;
    public long dexoptTriggerTime;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("\nPatchResult: \n");
        sb.append("isSuccess:").append(isSuccess).append("\n");
        sb.append("rawPatchFilePath:").append(rawPatchFilePath).append("\n");
        sb.append("costTime:").append(costTime).append("\n");
        if (patchVersion != null) sb.append("patchVersion:").append(patchVersion).append("\n");
        if (e != null) sb.append("Throwable:").append(e.getMessage()).append("\n");
        return sb.toString();
    }
}
