/*
 * Keeps the app-wide table of calls, keyed by call index, and hands out playback view slots to
 * them. Calls are created or updated through getOrCreateCall and get a primary or shared view from
 * bindViewToCall. They release their slots through unbindView, the remove methods or clearAll. The
 * viewSlots table is state these methods share, and they keep it in step with each call's
 * viewIndex and shareViewIndex. Most methods are synchronized on the manager, so slot and map
 * changes happen together.
 */
package com.ixdario.meeting.calls;

import android.util.SparseArray;

import com.ixdario.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class CallManager
{
    private final SparseArray<CallInfo> calls;
    /**
     * Slot table indexed by view index. Entry 0 starts taken and is never freed here, and
     * bindViewToCall only allocates 2 to 5, as the pairs 2/3 and 4/5.
     */
    private final boolean[] viewSlots = {true, false, false, false, false, false};
    private boolean networkReady = false;
    public boolean busy = false;
    public boolean networkGood = false;

    private static class Holder
    {
        /**
         * Holder idiom: the instance is built on the first getInstance call, and class
         * initialisation ensures it is built only once.
         */
        private static final CallManager instance = new CallManager();
    }

    public static CallManager getInstance()
    {
        return Holder.instance;
    }

    public CallManager()
    {
        calls = new SparseArray<>(3);
    }

    /**
     * An existing call keeps its incoming flag and other state, but its type and mediaType are
     * overwritten with the new arguments every time.
     */
    public synchronized CallInfo getOrCreateCall(final int callIndex, final int type, final int mediaType, final boolean incoming)
    {
        CallInfo callInfo = calls.get(callIndex);
        if (callInfo == null)
        {
            callInfo = new CallInfo(callIndex, type, mediaType, incoming);
            calls.put(callIndex, callInfo);
        }

        callInfo.mediaType = mediaType;
        callInfo.type = type;
        return callInfo;
    }

    public static boolean isViewIndexValid(final int viewIndex)
    {
        // Accepts 1 to 5, every slot after the reserved 0. removeCallByIndex frees slots only
        // within this range.
        return viewIndex > 0 && viewIndex < 6;
    }

    public static boolean isSharedViewIndex(final int viewIndex)
    {
        return viewIndex > 1 && viewIndex < 6;
    }

    public synchronized void bindViewToCall(final CallInfo callInfo, final boolean isSharing)
    {
        if (isSharing)
        {
            // 已绑定视图时，使用与之配对的视图
            if (isSharedViewIndex(callInfo.viewIndex))
            {
                // Flipping the low bit pairs 2 with 3 and 4 with 5, so a call shown in slot 4
                // shares into slot 5.
                callInfo.shareViewIndex = callInfo.viewIndex ^ 1;
                viewSlots[callInfo.shareViewIndex] = true;
            }
            else
            {
                // 播放视图2没用被占用，就使用2
                if (!viewSlots[2])
                {
                    viewSlots[2] = true;
                    callInfo.shareViewIndex = 2;
                }
                else
                {
                    // Slot 2 is taken, so even slot 4 is tried next; when both are taken the call
                    // cannot get a view and the method throws.
                    if (!viewSlots[4])
                    {
                        viewSlots[4] = true;
                        callInfo.shareViewIndex = 4;
                    }
                    else
                    {
                        throw new ArrayIndexOutOfBoundsException("通话数超过了最大值");
                    }
                }
            }
        }
        else
        {
            if (isSharedViewIndex(callInfo.shareViewIndex))
            {
                callInfo.viewIndex = callInfo.shareViewIndex ^ 1;
                viewSlots[callInfo.viewIndex] = true;
            }
            else
            {
                // Example: a first call binds to 2 and its share to 3, and a second call binds to
                // 4 and its share to 5; a third call then throws.
                if (!viewSlots[2])
                {
                    viewSlots[2] = true;
                    callInfo.viewIndex = 2;
                }
                else
                {
                    if (!viewSlots[4])
                    {
                        viewSlots[4] = true;
                        callInfo.viewIndex = 4;
                    }
                    else
                    {
                        throw new ArrayIndexOutOfBoundsException("通话数超过了最大值");
                    }
                }
            }
        }

        Log.debug("CallManager", "bindViewToCallNew: callIndex = %d, viewIndex = %d, shareViewIndex = %d",
          callInfo.index, callInfo.viewIndex, callInfo.shareViewIndex);
    }

    public int getIndexByType(final int type)
    {
        // Returns the call index of the lowest-keyed call with this type, or -1 when none matches.
        for (int i = 0; i < calls.size(); ++i)
        {
            CallInfo call = calls.valueAt(i);
            if (call != null && call.type == type)
            {
                return call.index;
            }
        }

        return -1;
    }

    public synchronized void unbindView(final CallInfo callInfo, final boolean isShared)
    {
        // Frees only the requested kind of slot, and only within 2 to 5; in any other case the
        // call and the slot table are left unchanged.
        if (isShared && isSharedViewIndex(callInfo.shareViewIndex))
        {
            viewSlots[callInfo.shareViewIndex] = false;
            callInfo.shareViewIndex = -1;
        }
        else if (!isShared && isSharedViewIndex(callInfo.viewIndex))
        {
            viewSlots[callInfo.viewIndex] = false;
            callInfo.viewIndex = -1;
        }
    }

    public synchronized CallInfo getCall(final int callIndex)
    {
        return calls.get(callIndex);
    }

    public synchronized CallInfo getCallByGlobalIndex(final int globalIndex)
    {
        for (int i = 0; i < calls.size(); ++i)
        {
            CallInfo call = calls.valueAt(i);
            if (call != null)
            {
                // New calls start with globalIndex 0, so a lookup for 0 also matches any call
                // whose globalIndex was never changed.
                if (call.globalIndex == globalIndex)
                {
                    return call;
                }
            }
        }

        return null;
    }

    public synchronized CallInfo getFirstCall()
    {
        if (calls.size() > 0)
        {
            return calls.valueAt(0);
        }

        return null;
    }

    public synchronized void removeCallByIndex(final int callIndex)
    {
        CallInfo call = getCall(callIndex);
        if (call == null)
        {
            return;
        }

        if (isViewIndexValid(call.viewIndex))
        {
            viewSlots[call.viewIndex] = false;
            call.viewIndex = -1;
        }

        if (isViewIndexValid(call.shareViewIndex))
        {
            viewSlots[call.shareViewIndex] = false;
            call.shareViewIndex = -1;
        }

        calls.delete(callIndex);
    }

    public String getNetworkWarning()
    {
        // Either busy alone, or networkReady together with networkGood, returns the fixed message
        // before any call is checked.
        if (busy || (networkReady && networkGood))
        {
            return "当前通话您的网络不佳！";
        }

        for (int i = 0; i < calls.size(); ++i)
        {
            CallInfo call = calls.valueAt(i);
            // networkError alone is enough, while networkWarning counts only for calls whose
            // globalIndex is not -1; the message carries the first such call's displayName.
            if (call.networkError || (call.globalIndex != -1 && call.networkWarning))
            {
                return "与" + call.displayName + "通话异常，对方网络不佳！";
            }
        }

        return "";
    }

    public synchronized void removeCall(int index)
    {
        // Takes either a call index or a global index, trying the key first. For example, a call
        // keyed 1 with globalIndex 7 is removed by removeCall(7), which sets index to 1 before
        // deleting.
        CallInfo call = getCall(index);
        if (call == null)
        {
            call = getCallByGlobalIndex(index);
            if (call != null)
            {
                index = call.index;
            }
        }

        if (call == null)
        {
            return;
        }

        if (isSharedViewIndex(call.viewIndex))
        {
            viewSlots[call.viewIndex] = false;
            call.viewIndex = -1;
        }

        if (isSharedViewIndex(call.shareViewIndex))
        {
            viewSlots[call.shareViewIndex] = false;
            call.shareViewIndex = -1;
        }

        calls.delete(index);
    }

    public synchronized int getCallCount()
    {
        return calls.size();
    }

    public synchronized boolean hasConnectedCall()
    {
        for (int i = 0; i < calls.size(); ++i)
        {
            CallInfo call = calls.valueAt(i);
            if (call != null && call.connected)
            {
                return true;
            }
        }

        return false;
    }

    public synchronized int countConnectedCalls()
    {
        int count = 0;
        for (int i = 0; i < calls.size(); ++i)
        {
            CallInfo call = calls.valueAt(i);
            if (call != null && call.connected)
            {
                count += 1;
            }
        }

        return count;
    }

    /**
     * Compares the given user with equals to each stored call's user, which may still be unset.
     */
    public synchronized CallInfo findCallByUser(final String user)
    {
        for (int i = 0; i < calls.size(); ++i)
        {
            CallInfo call = calls.valueAt(i);
            if (call != null && user.equals(call.user))
            {
                return call;
            }
        }

        return null;
    }

    public synchronized void clearAll()
    {
        for (int i = 0; i < calls.size(); ++i)
        {
            CallInfo call = calls.valueAt(i);
            // Frees the slots but leaves each CallInfo's view indices as they were, so callers
            // still holding those objects see the old indices.
            if (isSharedViewIndex(call.viewIndex))
            {
                viewSlots[call.viewIndex] = false;
            }

            if (isSharedViewIndex(call.shareViewIndex))
            {
                viewSlots[call.shareViewIndex] = false;
            }
        }

        calls.clear();
    }

    public synchronized boolean hasCall(final int index)
    {
        CallInfo call = calls.get(index);
        return call != null;
    }

    public List<CallInfo> getCallList()
    {
        // Copies the references into a new list in key order, so later map changes do not alter
        // the list, though the CallInfo objects themselves are shared.
        int size = calls.size();
        List<CallInfo> list = new ArrayList<>(size);
        for (int i = 0; i < calls.size(); ++i)
        {
            list.add(calls.valueAt(i));
        }

        return list;
    }

    public void printAllCalls()
    {
        Log.debug("CallManager", "PrintAllCall:");
        for (int i = 0; i < calls.size(); ++i)
        {
            CallInfo call = calls.valueAt(i);
            Log.debug("CallManager", call.toString());
        }
    }
}
