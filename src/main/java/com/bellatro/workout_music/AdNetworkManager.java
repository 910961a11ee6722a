/*
 * Keeps one static slot per ad network and passes activity start, resume and pause on to each
 * filled slot in a fixed order, skipping null ones. All slots and the fallback position are
 * static, so every instance and caller shares them. As an AdFallbackListener it provides two calls
 * to a network. resetFallbackIndex moves the fallback position back to zero.
 * loadNextFallbackNetwork advances the position, searches for a network from there, marks the one
 * found as a fallback that reports to this manager, and hands it the container that matches its
 * priority.
 */
package com.bellatro.workout_music;

import android.app.Activity;
import android.view.View;

public final class AdNetworkManager implements AdFallbackListener {

    private static final boolean debugEnabled = false;
    private static final boolean testMode = false;
    /**
     * Upper bound of the fallback search: with debugEnabled false the expression is max(0, 7) = 7,
     * so a search gives up once its index passes 7.
     */
    private static final int maxFallbackIndexValue = Math.max((debugEnabled ? 1 : 0), 7);

    
    private static int initIndexC = -1;
    private static int initIndexD = -1;
    private static int initIndexE = -1;
    private static int initIndexF = -1;
    private static int initIndexG = 0;
    private static int initIndexH = -1;
    private static int initIndexI = -1;
    private static int initIndexJ = -1;
    private static int initIndexK = -1;
    private static int initIndexL = -1;
    private static int initIndexM = -1;
    private static int initIndexN = -1;
    private static int initIndexO = -1;
    private static int initIndexP = -1;
    private static int initIndexQ = -1;
    private static int initIndexR = -1;
    private static int initIndexS = -1;
    private static int initIndexT = -1;
    private static int initIndexU = -1;
    private static int initIndexV = -1;
    private static int initIndexW = -1;
    private static int initIndexX = -1;
    private static boolean pendingFlag = false;

        
    /**
     * Each slot may be null, and the lifecycle methods skip null slots. In the code shown, the
     * only assignment is the lazy creation of leadBoltNetwork during the fallback search.
     */
    private static NetworkG firstNetwork;
    private static NetworkA secondNetwork;
    private static NetworkB thirdNetwork;
    private static NoOpNetworkA noOpNetworkA;
    private static LeadBoltNetwork leadBoltNetwork;
    private static NetworkC fourthNetwork;
    private static NoOpNetworkB noOpNetworkB;
    private static NetworkD fifthNetwork;
    private static NoOpNetworkC noOpNetworkC;
    private static NetworkE sixthNetwork;
    private static NetworkF seventhNetwork;

    /**
     * Shared fallback position. It starts at 0, is set back to 0 by resetFallbackIndex, and grows
     * by exactly one on each loadNextFallbackNetwork call that has a non-null view.
     */
    private static int fallbackIndex;
    

    /**
     * Calls onStart on each non-null slot in declaration order; a slot filled after this call
     * first sees onResume or onPause.
     */
    static void onActivityStart(Activity activity) {
        if (firstNetwork != null) {
            firstNetwork.onStart(activity);
        }
        if (secondNetwork != null) {
            secondNetwork.onStart(activity);
        }
        if (thirdNetwork != null) {
            thirdNetwork.onStart(activity);
        }
        if (noOpNetworkA != null) {
            noOpNetworkA.onStart(activity);
        }
        if (leadBoltNetwork != null) {
            leadBoltNetwork.onStart(activity);
        }
        if (fourthNetwork != null) {
            fourthNetwork.onStart(activity);
        }
        if (noOpNetworkB != null) {
            noOpNetworkB.onStart(activity);
        }
        if (fifthNetwork != null) {
            fifthNetwork.onStart(activity);
        }
        if (noOpNetworkC != null) {
            noOpNetworkC.onStart(activity);
        }
        if (sixthNetwork != null) {
            sixthNetwork.onStart(activity);
        }
        if (seventhNetwork != null) {
            seventhNetwork.onStart(activity);
        }

    }
    
    static void syncState() {
    }
    
    /**
     * Same slot order and null skipping as onActivityStart, forwarding onResume.
     */
    static void onActivityResume(Activity activity) {
        if (firstNetwork != null) {
            firstNetwork.onResume(activity);
        }
        if (secondNetwork != null) {
            secondNetwork.onResume(activity);
        }
        if (thirdNetwork != null) {
            thirdNetwork.onResume(activity);
        }
        if (noOpNetworkA != null) {
            noOpNetworkA.onResume(activity);
        }
        if (leadBoltNetwork != null) {
            leadBoltNetwork.onResume(activity);
        }
        if (fourthNetwork != null) {
            fourthNetwork.onResume(activity);
        }
        if (noOpNetworkB != null) {
            noOpNetworkB.onResume(activity);
        }
        if (fifthNetwork != null) {
            fifthNetwork.onResume(activity);
        }
        if (noOpNetworkC != null) {
            noOpNetworkC.onResume(activity);
        }
        if (sixthNetwork != null) {
            sixthNetwork.onResume(activity);
        }
        if (seventhNetwork != null) {
            seventhNetwork.onResume(activity);
        }
    }

    static void reset() {
    }
    
    /**
     * Same slot order and null skipping as onActivityStart, forwarding onPause.
     */
    static void onActivityPause(Activity activity) {
        if (firstNetwork != null) {
            firstNetwork.onPause(activity);
        }
        if (secondNetwork != null) {
            secondNetwork.onPause(activity);
        }
        if (thirdNetwork != null) {
            thirdNetwork.onPause(activity);
        }
        if (noOpNetworkA != null) {
            noOpNetworkA.onPause(activity);
        }
        if (leadBoltNetwork != null) {
            leadBoltNetwork.onPause(activity);
        }
        if (fourthNetwork != null) {
            fourthNetwork.onPause(activity);
        }
        if (noOpNetworkB != null) {
            noOpNetworkB.onPause(activity);
        }
        if (fifthNetwork != null) {
            fifthNetwork.onPause(activity);
        }
        if (noOpNetworkC != null) {
            noOpNetworkC.onPause(activity);
        }
        if (sixthNetwork != null) {
            sixthNetwork.onPause(activity);
        }
        if (seventhNetwork != null) {
            seventhNetwork.onPause(activity);
        }
    }

    @Override
    public final void resetFallbackIndex() {
        // After this, the next loadNextFallbackNetwork call begins its search at position 1.
        fallbackIndex = 0;
    }
    
    @Override
    public final void loadNextFallbackNetwork(View view) {
        // A null view ends the call without moving fallbackIndex.
        if (view != null) {
            AdNetwork network;
            int index = fallbackIndex + 1;
            // Only this first step is stored; the scan's later increments stay local. For example,
            // fallbackIndex 2 gives a stored 3, however far the scan runs.
            fallbackIndex = index;
            // Only the LeadBolt slot can be chosen, and only in debug builds.
            while(true) {
                // Past the bound the search ends with no network; starting at 1 with debugEnabled
                // false, index climbs to 8 and exits here with null.
                if (index > maxFallbackIndexValue) {
                    network = null;
                    break;
                }
                // Falling through needs both debugEnabled set and an index of -1; otherwise the
                // index moves on to the next position.
                if (!debugEnabled || index != -1) {
                    ++index;
                    continue;
                }
                // Created lazily and kept in the static slot, so later lifecycle calls reach the
                // same instance.
                if (leadBoltNetwork == null) {
                    leadBoltNetwork = new LeadBoltNetwork();
                }
                network = leadBoltNetwork;
                break;
            }



            if (network != null) {
                // Pointing the network at this manager gives it access to resetFallbackIndex and
                // loadNextFallbackNetwork.
                network.fallbackListener = this;
                network.isFallback = true;
            }
            if (network != null) {
                // The container is looked up under the given view by the network's priority; if
                // none is found, the network stays marked as a fallback but is given no view.
                View container = AdViewHelper.findContainer(view, network.getPriority());
                if (container != null) {
                    network.isViewReady(container);
                }
            }

        }
        
    }

}
