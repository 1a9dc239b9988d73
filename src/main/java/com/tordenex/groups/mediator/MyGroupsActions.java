/*
 * Operations that group screens call on the groups mediator: selecting and reloading groups,
 * fetching details and counts, changing a group's settings, and deleting, leaving, accepting or
 * rejecting groups or invites by id.
 */
package com.tordenex.groups.mediator;

import c.a.a.a.b.e;

import com.tordenex.bookshelf.model.Group;

import java.util.ArrayList;

public interface MyGroupsActions extends e
{
    void selectGroup(String id);
    void reloadGroups();
    void fetchGroupDetails();
    ArrayList<Group> getGroups();
    void updateGroup(String groupId, boolean allowEmailGroupExpertise, boolean allowNonMember);
    int getGroupCount();
    void deleteGroup(String id);
    void leaveGroup(String id);
    void acceptInvite(String id);
    void rejectInvite(String id);
    void onInviteReceived(String id);
}
