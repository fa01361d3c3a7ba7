/*
 * Handles the result broadcast for each outgoing billing text message and moves a two-message
 * purchase sequence forward, using static fields on GameActivity. pendingDialogId picks the
 * purchase slot, and smsSent[slot] records whether that slot's first message has already gone out.
 * On success, the first message sets the flag and smsPending, while the second clears the flag and
 * then sets either smsFinished or a slot-specific isPayFor flag, which is saved and reloaded. Any
 * other result code shows a failure toast, removes one of two dialogs depending on the flag, and
 * resets the pending dialog. Each flag change in the success branch for slots 0 to 9 is followed
 * by saveSmsFlag for that slot.
 */
package com.obvator.thor5;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

/**
 * Holds the game activity only to remove its dialogs; all the purchase state it reads and writes
 * is in static GameActivity fields, so it is shared with the code that starts the sends.
 */
final class SmsResultReceiver extends BroadcastReceiver {

    final GameActivity activity;

    SmsResultReceiver(GameActivity gameActivity) {
        super();
        activity = gameActivity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // getResultCode gives the code the broadcast's sender attached; only Activity.RESULT_OK
        // counts as success, and every other value falls to the failure branch.
        switch (getResultCode()) {
            case Activity.RESULT_OK: // 短信发送成功
            	
                // Slots 0 to 9 each have a branch; within a slot, smsSent[slot] being false means
                // this is the first message's success, and true means it is the second's.
                if (GameActivity.pendingDialogId == 0) {
                	
                     if (GameActivity.smsSent[0] == false) {
                    	 GameActivity.removeSmsDialog(activity, 0);// 更新短信发送状态值
                 		 // pendingDialogId is 0 in this branch, so this writes the same entry that
                 		 // smsSent[0] read above.
                 		 GameActivity.smsSent[GameActivity.pendingDialogId] = true;
                 		 
                 		 Log.d("bSecondSMS", "bSecondSMS["+GameActivity.pendingDialogId+"] = " + GameActivity.smsSent[GameActivity.pendingDialogId]);
                 		 
                 		 //保存短信发送状态值
                 		 GameActivity.saveSmsFlag(GameActivity.pendingDialogId);
                 		 // smsPending is set only after the first of the two messages, marking a
                 		 // sequence that has only its first message done.
                 		 GameActivity.smsPending = true;
                     } else if (GameActivity.smsSent[0]) {
                    	 GameActivity.removeSmsDialog(activity, 0);
 	                	 // For slots 0, 1 and 4, the second success ends by setting smsFinished
 	                	 // rather than a pay flag.
 	                	 GameActivity.smsFinished = true;
                    	 GameActivity.smsSent[0] = false;
                    	 
                    	 Log.d("bSecondSMS", "bSecondSMS["+GameActivity.pendingDialogId+"] = " + GameActivity.smsSent[GameActivity.pendingDialogId]);
                    	 
                    	//保存短信发送状态值
                   		GameActivity.saveSmsFlag(GameActivity.pendingDialogId);
                     }
                 } else if (GameActivity.pendingDialogId == 1) {
                	 
                	 if (GameActivity.smsSent[1] == false) {
                		 
                		 GameActivity.smsSent[1] = true;
                		 Log.d("bSecondSMS", "bSecondSMS["+GameActivity.pendingDialogId+"] = " + GameActivity.smsSent[GameActivity.pendingDialogId]);
                		 
                 		//保存短信发送状态值
                		GameActivity.saveSmsFlag(GameActivity.pendingDialogId);  //第一次送(要保存)
                 		// Unlike slot 0, the flag is saved before the dialog is removed; the state
                 		// left behind is the same.
                 		GameActivity.removeSmsDialog(activity, GameActivity.pendingDialogId);
   
                 		GameActivity.smsPending = true;
                	 } else if (GameActivity.smsSent[1]) {//第二次送(把状态值变为false)
                		 GameActivity.removeSmsDialog(activity, GameActivity.pendingDialogId);
                		 GameActivity.smsFinished = true;
                		 
                    	 GameActivity.smsSent[1] = false;
                    	 Log.d("bSecondSMS", "bSecondSMS["+GameActivity.pendingDialogId+"] = " + GameActivity.smsSent[GameActivity.pendingDialogId]);
                    	 
                    	//保存短信发送状态值
                   		GameActivity.saveSmsFlag(GameActivity.pendingDialogId);
                	 }
                } else if (GameActivity.pendingDialogId == 2) {
                	
                	if (GameActivity.smsSent[2] == false) {
                		GameActivity.removeSmsDialog(activity, 2);
                		GameActivity.smsSent[2] = true;
                		
                    	//保存短信发送状态值
                   		GameActivity.saveSmsFlag(2);
	                	GameActivity.smsPending = true;
                	} else if (GameActivity.smsSent[2] == true) {
	                	GameActivity.removeSmsDialog(activity, 2);
                		// Example for slot 2: the first success leaves smsSent[2] and smsPending
                		// true; the next success lands here, sets isPayForSlot2, saves and reloads
                		// the pay flags, then sets smsSent[2] back to false, so a later purchase
                		// starts again from the first message.
                		GameActivity.isPayForSlot2 = true;
                		GameActivity.savePayFlags();
                		// Saving comes before loading, so the reload cannot replace the new
                		// isPayForSlot2 value with an older saved one.
                		GameActivity.loadPayFlags();  
                		GameActivity.smsSent[2] = false;
                		
                    	//保存短信发送状态值
                   		GameActivity.saveSmsFlag(2);
                	}
                } else if (GameActivity.pendingDialogId == 3) {
                	if (GameActivity.smsSent[3] == false) {
                		GameActivity.removeSmsDialog(activity, 3);
                		GameActivity.smsSent[3] = true;
                		
                    	//保存短信发送状态值
                   		GameActivity.saveSmsFlag(3);
	                	GameActivity.smsPending = true;
                	} else if (GameActivity.smsSent[3] == true) {
	                	GameActivity.removeSmsDialog(activity, 3);
                		// Slots 3, 5, 6, 7, 8 and 9 repeat slot 2's pattern, each setting its own
                		// field: isPayForHalfPrice, isPayForBox, isPayForWeapon, isPayForGame,
                		// isPayForSlot8 and isPayForSlot9.
                		GameActivity.isPayForHalfPrice = true;
                		GameActivity.savePayFlags();
                		GameActivity.loadPayFlags();

                		GameActivity.smsSent[3] = false;
                		
                    	//保存短信发送状态值
                   		GameActivity.saveSmsFlag(3);
                	}
                } else if (GameActivity.pendingDialogId == 4) {
                	
                	if (GameActivity.smsSent[4] == false) {
                		GameActivity.removeSmsDialog(activity, 4);
	                	GameActivity.smsSent[4] = true;
	                	
                    	//保存短信发送状态值
                   		GameActivity.saveSmsFlag(4);
	                	GameActivity.smsPending = true;
                	} else if (GameActivity.smsSent[4] == true) {
	                	GameActivity.removeSmsDialog(activity, 4);
                		GameActivity.smsFinished = true;
                		GameActivity.smsSent[4] = false;
                		
                    	//保存短信发送状态值
                   		GameActivity.saveSmsFlag(4);
                	}
                	
                } else if (GameActivity.pendingDialogId == 5) {
                	if (GameActivity.smsSent[5] == false) {
                		GameActivity.removeSmsDialog(activity, 5);
                		// pendingDialogId is 5 in this branch, so this is smsSent[5].
                		GameActivity.smsSent[GameActivity.pendingDialogId] = true;
                		
                    	//保存短信发送状态值
                   		GameActivity.saveSmsFlag(5);
	                	GameActivity.smsPending = true;
                	} else if (GameActivity.smsSent[5] == true) {
                		GameActivity.removeSmsDialog(activity, 5);
                		GameActivity.isPayForBox = true;
                		GameActivity.savePayFlags();
                		GameActivity.loadPayFlags();

                		GameActivity.smsSent[GameActivity.pendingDialogId] = false;
                		
                 		//保存短信发送状态值
                   		GameActivity.saveSmsFlag(5);
                	}
                } else if (GameActivity.pendingDialogId == 6) {
                	if (GameActivity.smsSent[6] == false) {
                		GameActivity.removeSmsDialog(activity, 6);
                		GameActivity.smsSent[GameActivity.pendingDialogId] = true;
                		
                 		//保存短信发送状态值
                   		GameActivity.saveSmsFlag(6);
	                	GameActivity.smsPending = true;
                	} else if (GameActivity.smsSent[6] == true) {
                		GameActivity.removeSmsDialog(activity, 6);
                		GameActivity.isPayForWeapon = true;
                		GameActivity.savePayFlags();
                		GameActivity.loadPayFlags();
                		
                		GameActivity.smsSent[GameActivity.pendingDialogId] = false;
                		
                 		//保存短信发送状态值
                   		GameActivity.saveSmsFlag(6);
                	}
                } else if (GameActivity.pendingDialogId == 7) {
                	if (GameActivity.smsSent[7] == false) {
                		GameActivity.removeSmsDialog(activity, 7);
                		GameActivity.smsSent[GameActivity.pendingDialogId] = true;
                		
                 		//保存短信发送状态值
                   		GameActivity.saveSmsFlag(7);
	                	GameActivity.smsPending = true;
                	} else if (GameActivity.smsSent[7] == true) {
                		GameActivity.removeSmsDialog(activity, 7);
                		GameActivity.isPayForGame = true;
                		GameActivity.savePayFlags();
                		GameActivity.loadPayFlags();
                		
                		GameActivity.smsSent[GameActivity.pendingDialogId] = false;
                		
                 		//保存短信发送状态值
                   		GameActivity.saveSmsFlag(7);
                	}
                }else if (GameActivity.pendingDialogId == 8) {
                	if (GameActivity.smsSent[8] == false) {
                		// Logged before the flag changes, so the log shows false for the first
                		// message and true for the second.
                		Log.d("bSecondSMS", ""+GameActivity.smsSent[GameActivity.pendingDialogId]);
                		GameActivity.removeSmsDialog(activity, 8);
                		GameActivity.smsSent[GameActivity.pendingDialogId] = true;
                		
                 		//保存短信发送状态值
                   		GameActivity.saveSmsFlag(8);
	                	GameActivity.smsPending = true;
                	} else if (GameActivity.smsSent[8] == true) {
                		Log.d("bSecondSMS", ""+GameActivity.smsSent[GameActivity.pendingDialogId]);
                		GameActivity.removeSmsDialog(activity, 8);
                		GameActivity.isPayForSlot8 = true;
                		GameActivity.savePayFlags();
                		GameActivity.loadPayFlags();
                		
                		GameActivity.smsSent[GameActivity.pendingDialogId] = false;
                		
                 		//保存短信发送状态值
                   		GameActivity.saveSmsFlag(8);
                	}
                } else if (GameActivity.pendingDialogId == 9) {
                	if (GameActivity.smsSent[9] == false) {
                		GameActivity.removeSmsDialog(activity, 9);
                		GameActivity.smsSent[GameActivity.pendingDialogId] = true;
                		
                 		//保存短信发送状态值
                   		GameActivity.saveSmsFlag(9);
	                	GameActivity.smsPending = true;
                	} else if (GameActivity.smsSent[9] == true) {
                		GameActivity.removeSmsDialog(activity, 9);
                		GameActivity.isPayForSlot9 = true;
                		GameActivity.savePayFlags();
                		GameActivity.loadPayFlags();
                		
                		GameActivity.smsSent[GameActivity.pendingDialogId] = false;
                 		//保存短信发送状态值
                   		GameActivity.saveSmsFlag(9);
                	}
                } else {
                	// A pendingDialogId outside 0 to 9 changes no smsSent entry; only the pay
                	// flags are saved and reloaded.
                	GameActivity.savePayFlags();
                	GameActivity.loadPayFlags();
                }
                break;

            default:
                // 短信发送失败
                GameActivity.smsFinished = false;
                Toast.makeText(GameActivity.instance, "计费短信发送失败", Toast.LENGTH_SHORT).show();
                // The current slot's flag shows which message failed: true means the first had
                // already succeeded, so dialog 1 is removed, and false means dialog 0.
                if (GameActivity.smsSent[GameActivity.pendingDialogId]) {
                	//第二条短信发送失败
                    activity.removeDialog(1);
                } else {
                	//发送第一条短信失败
                    activity.removeDialog(0);
                }
                // Runs after the flag lookup above, which reads the current pendingDialogId.
                GameActivity.resetPendingDialog();
                break;

        }
        // Logged for every broadcast, success or failure.
        Log.d("onReceive", "pass one onReceive");
        boolean[] sentFlags = GameActivity.smsSent;
        int dialogId = GameActivity.pendingDialogId;
    }
}
