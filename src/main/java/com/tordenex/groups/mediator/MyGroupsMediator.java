/*
 * Keeps an in-memory list of the current book's pending and private groups and a selected group,
 * and forwards screen actions to two proxies shared through the facade registry. Results come back
 * as notifications into a(g), which rebuilds or trims the list, moves the selected group to the
 * front and reports on whichever groups, edit or invite screen is attached. Setup order matters.
 * b(name, component) attaches the groups screen, and a() then creates the proxies before loading
 * the library, because setGroupCollection hands the book to the screen and to both proxies. Most
 * actions check activation first and otherwise show the no-internet screen.
 */
package com.tordenex.groups.mediator;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import c.a.a.a.b.g;

import com.taldatra.openpage.R;
import com.taldatra.util.ActivationChecker;
import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.groups.GroupDetails;
import com.tordenex.groups.MyGroupEditActivity;
import com.tordenex.groups.MyGroupInviteMemberActivity;
import com.tordenex.groups.MyGroupsActivity;
import com.tordenex.groups.proxy.GroupManager;
import com.tordenex.groups.proxy.GroupMembers;
import com.tordenex.main.facade.AppFacade;
import com.tordenex.main.model.BookshelfManager;

import app.core.LoadingDialog;

import java.util.ArrayList;

public class MyGroupsMediator extends c.a.a.a.c.c.a_2 implements MyGroupsActions
{
    /**
     * Rebuilt by reloadGroups with pending groups first, then private ones. selectGroupById moves
     * the chosen group to index 0.
     */
    private ArrayList<Group> groups;
    /**
     * Refilled on each filterMembers call and handed out by reference through getGroupMembers.
     */
    private ArrayList<GroupDetails> groupMembers;
    private MyGroupsActivity groupsActivity;
    /**
     * Edit and invite screens are null until their setters run. A null inviteActivity sends invite
     * results and errors to the edit screen instead.
     */
    private MyGroupEditActivity editActivity;
    private MyGroupInviteMemberActivity inviteActivity;
    private c.a.a.a.c.b.a_2 proxyRegistry;
    private GroupManager myGroupProxy;
    private GroupMembers myGroupEditProxy;
    /**
     * Null when the last selectGroup id had no match.
     */
    private Group selectedGroup;
    /**
     * reloadGroups reads this book, so a library must have been loaded first.
     */
    private Book groupCollection;

    /**
     * The name is the key that ShowMyGroupsCommand looks up in the registry. The proxies stay null
     * until a() runs.
     */
    public MyGroupsMediator(Activity context) {
        super("MyGroupsMediator", context);
        groups = new ArrayList<Group>();
        groupMembers = new ArrayList<GroupDetails>();
    }

    /**
     * selectGroupById reloads the list and puts the new group first before the screen redraws.
     */
    private void onGroupCreated(String id) {
        AppUtils.showToast(groupsActivity,
                groupsActivity.getString(R.string.op2_MYGROUP_GROUP_SUCCESSFULLY_CREATED_MESSAGE),
                Toast.LENGTH_SHORT);
        selectGroupById(id);
        groupsActivity.updateList();

    }

    private void onGroupJoined(String id) {
        AppUtils.showToast(groupsActivity,
                groupsActivity.getString(R.string.op2_BOOKSHELF_JOIN_GROUP_SUCCESS),
                Toast.LENGTH_SHORT);
        selectGroupById(id);
        groupsActivity.updateList();
    }

    /**
     * Re-selecting rebuilds the list from the book and keeps the previously selected group at
     * index 0. With nothing selected, a plain reload is enough.
     */
    private void onGroupsDetailFetched() {

        if (selectedGroup != null)
            selectGroupById(selectedGroup.getId());
        else
            reloadGroups();

        groupsActivity.updateList();
    }

    private void showInviteError(String message) {
        // Errors go to the edit screen when no invite screen is set. With an invite screen present
        // they are shown there as a toast.
        if (inviteActivity == null)
            editActivity.onGroupChanged(message);
        else
            AppUtils.showToast(inviteActivity, message, Toast.LENGTH_SHORT);
    }

    /**
     * From the invite screen the screen closes and the members are refetched. Otherwise the edit
     * screen is told through onResendSuccess.
     */
    private void onInviteSent() {

        if (inviteActivity != null)
        {
            AppUtils.showToast(inviteActivity,
                    inviteActivity.getString(R.string.op2_MYGROUP_INVITE_SENT_MESSSAGE),
                    Toast.LENGTH_SHORT);
            inviteActivity.finish();
            refreshGroup();
        }
        else
        {
            editActivity.onResendSuccess();
        }
    }

    /**
     * An unknown id makes findGroup return null, and ArrayList.remove(null) then leaves the list
     * unchanged, but the screen is still redrawn.
     */
    private void removeGroup(String groupId) {
        Group selectedGroup = findGroup(groupId);
        groups.remove(selectedGroup);
        groupsActivity.updateList();
    }

    private void onGroupUpdated() {
        editActivity.showStatus(editActivity.getString(R.string.op2_MYGROUP_GROUP_UPDATED_SUCCESSFULY_MESSAGE));
        refreshGroup();
    }

    /**
     * With no LIBRARY_PROXY registered, the collection stays unset.
     */
    private void loadLibrary() {

        BookshelfManager libraryProxy = (BookshelfManager)
                                                proxyRegistry.j("LIBRARY_PROXY");

        if (libraryProxy != null)
            setGroupCollection(libraryProxy.getCurrentBook());
    }

    /**
     * Reusing an existing registry entry keeps one GroupMembers instance per key across mediator
     * instances.
     */
    private void initEditProxy() {

        if (!proxyRegistry.d("MY_GROUP_EDIT_PROXY")) {
            myGroupEditProxy = new GroupMembers("MY_GROUP_EDIT_PROXY");
            proxyRegistry.a(myGroupEditProxy);
        }
        else {
            myGroupEditProxy =
                    (GroupMembers) proxyRegistry.j("MY_GROUP_EDIT_PROXY");
        }
    }

    /**
     * Same reuse-or-register rule as initEditProxy, for the GroupManager key.
     */
    private void initMyGroupProxy() {
        if (!proxyRegistry.d("MY_GROUP_PROXY")) {
            myGroupProxy = new GroupManager("MY_GROUP_PROXY");
            proxyRegistry.a(myGroupProxy);
        } else {
            myGroupProxy =
                    (GroupManager) proxyRegistry.j("MY_GROUP_PROXY");
        }
    }

    @Override
    public void selectGroup(String id) {
        // An unknown id sets the selection to null and passes null to the edit proxy. Unlike
        // selectGroupById, this neither reloads nor reorders the list.
        selectedGroup = findGroup(id);
        myGroupEditProxy.setGroup(selectedGroup);
    }

    @Override
    public void reloadGroups() {
        // Clearing first discards any earlier reordering. Example: 2 pending and 3 private groups
        // give 5 entries, with the pending ones at 0–1.
        groups.clear();

        ArrayList<Group> pendingGroups = groupCollection.getPendingGroups();
        ArrayList<Group> mine = groupCollection.getPrivateGroups();

        if (pendingGroups != null && pendingGroups.size() > 0) //Add all the pending groups
            groups.addAll(pendingGroups);

        if (mine != null && mine.size() > 0)
            groups.addAll(mine);
    }

    @Override
    public void fetchGroupDetails() {

        Boolean status = ActivationChecker.isActivated(groupsActivity.getApplicationContext());
        if (status){
            // The loading dialog is created here, while refreshGroup only reuses it through
            // getInstance.
            LoadingDialog.create(groupsActivity);
            LoadingDialog.getInstance().showMessage(groupsActivity.getString(R.string.op2_READER_LOADING_CONTENT),"",true);
            myGroupProxy.fetchSubscribedGroups();
        }else{
            groupsActivity.showNoInternet();
        }
    }

    @Override
    public ArrayList<Group> getGroups() {
        return groups;
    }

    public void refreshGroup() {

        // When not activated this returns silently, with no no-internet message. It needs
        // editActivity set for its string.
        Boolean isActivated = ActivationChecker.isActivated(groupsActivity.getApplicationContext());
        if (isActivated) {
            LoadingDialog.getInstance().showMessage(
                    editActivity.getString(R.string.op2_READER_LOADING_CONTENT),"",true);
            myGroupEditProxy.fetchMembers();
        }
    }

    /**
     * Finds the group from the internal collection of groups.
     */
    public Group findGroup(String id) {
        // Linear scan that returns the first group whose id equals the argument, or null. Each
        // stored group needs a non-null id.
        for (int index = 0; index < groups.size(); index++) {
            Group group = groups.get(index);
            if (group.getId().equals(id))
                return group;
        }

        return null;
    }

    public Group getSelectedGroup() {
        return selectedGroup;
    }

    /**
     * Example: with [A, B, C] and id C, the list is reloaded and then becomes [C, A, B], and true
     * is returned. An unmatched id returns false and keeps the old selection.
     */
    protected boolean selectGroupById(String id) {

        // Reloading first undoes any earlier move, so only this group ends up at the front.
        reloadGroups(); //Sync with the available groups.

        Group group = findGroup(id);
        if (group == null)
            return false;

        selectedGroup = group;
        // The edit screen's members are fetched into the group the proxy holds.
        myGroupEditProxy.setGroup(group);
        // Members are refetched only when an edit screen is attached, because refreshGroup reads
        // its strings.
        if (editActivity != null)
            refreshGroup();
        groups.remove(group);
        groups.add(0, group); //Insert at the start.

        return true;
    }

    public Book getGroupCollection() {
        return groupCollection;
    }

    public ArrayList<GroupDetails> getGroupMembers() {
        return groupMembers;
    }

    // Sets up the proxies and loads the library.
    @Override
    public void a() {

        // The registry is read before the proxies are created. The proxies must exist before
        // loadLibrary, because setGroupCollection passes the book to both.
        super.a();

        proxyRegistry = AppFacade.getInstance();
        initMyGroupProxy();
        initEditProxy();
        loadLibrary();
    }

    // Keeps the attached groups screen.
    @Override
    public void b(String name, Object component) {
        super.b(name, component);
        // The component must be a MyGroupsActivity, or the cast throws.
        groupsActivity = (MyGroupsActivity) component;
    }

    // Notifications handled by this mediator.
    @Override
    public String[] c() {
        // These names must match the case labels in a(g) exactly, since string matching in a
        // switch is case-sensitive.
        return new String[]{
                "ALL_GROUPS_DETAIL_FETCHED",
                "SUCCESSFULLY_JOINED_GROUP",
                "ALL_GROUP_MEMBERS_FETCHED",
                "SUCCESSFULLY_SENT_REQUEST_TO_ADD_MEMBERS",
                "SUCCESSFULLY_SENT_EDIT_GROUP_REQUEST",
                "MY_GROUP_EDIT_INVITE_SERVER_ERRORS",
                "MY_GROUP_EDIT_UPDATE_SERVER_ERRORS",
                "successfully_joined_group_from_deeplinking",
                "successfully_invite_rejected",
                "group_deleted_successfully",
                "group_left_successfully",
                "SUCCESSFULLY_GROUP_CREATED"
        };
    }

    @Override
    public void onInviteReceived(String id) {

    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    /**
     * This and the following actions share one pattern. When activated, the id goes to the group
     * proxy; otherwise the groups screen shows its no-internet state.
     */
    @Override
    public void deleteGroup(String id) {

        Boolean status = ActivationChecker.isActivated(groupsActivity.getApplicationContext());
        if (status){
            myGroupProxy.updateGroupTitle(id);
        }else{
            groupsActivity.showNoInternet();
        }
    }

    @Override
    public void leaveGroup(String id) {

        Boolean status = ActivationChecker.isActivated(groupsActivity.getApplicationContext());
        if (status){
            myGroupProxy.deleteGroup(id);
        }else{
            groupsActivity.showNoInternet();
        }

    }

    @Override
    public void acceptInvite(String id) {

        Boolean status = ActivationChecker.isActivated(groupsActivity.getApplicationContext());
        if (status){
            myGroupProxy.joinGroup(id);
        }else{
            groupsActivity.showNoInternet();
        }

    }

    @Override
    public void rejectInvite(String id) {

        Boolean status = ActivationChecker.isActivated(groupsActivity.getApplicationContext());
        if (status){
            myGroupProxy.leaveGroup(id);
        }else{
            groupsActivity.showNoInternet();
        }

    }

    /**
     * One or two role names keep only the members whose getRole() is in the list. An empty list,
     * or three or more names, keeps every member. For example, two names filter, while three
     * return everyone. A group must be selected.
     */
    public void filterMembers(ArrayList<String> memberType) {

        groupMembers.clear();
        ArrayList<GroupDetails> details = new ArrayList<GroupDetails>();
        details.addAll(selectedGroup.getMembers());

        if (memberType.size() > 0 && memberType.size() < 3) {

            for (int index = 0; index < details.size(); index++) {
                GroupDetails groupDetails = details.get(index);// retrieve details

                if (memberType.contains(groupDetails.getRole()))
                    groupMembers.add(groupDetails);

            }

        }
        else {
            groupMembers.addAll(details);

        }
    }

    /**
     * The proxies and the groups screen must already be set, since each receives the book.
     */
    protected void setGroupCollection(Book groupCollection) {
        this.groupCollection = groupCollection;
        groupsActivity.setBook(groupCollection);
        myGroupProxy.setBookshelf(groupCollection);
        myGroupEditProxy.setBookshelf(groupCollection);
    }

    public void setEditActivity(MyGroupEditActivity editActivity) {
        this.editActivity = editActivity;
    }

    public void setInviteActivity(MyGroupInviteMemberActivity inviteActivity) {
        this.inviteActivity = inviteActivity;
    }

    @Override
    public void updateGroup(String groupId,boolean allowEmailGroupExpertise, boolean allowNonMember) {

        Boolean status = ActivationChecker.isActivated(groupsActivity.getApplicationContext());
        if (status){
            myGroupProxy.acceptInvite(groupId,allowEmailGroupExpertise,allowNonMember);
        }else{
            groupsActivity.showNoInternet();
        }
    }

    /**
     * Without activation the no-internet message goes to the invite screen when attached, else to
     * the edit screen, the same routing as showInviteError.
     */
    public void inviteMembers(ArrayList<String> contacts) {

        Boolean status = ActivationChecker.isActivated(groupsActivity.getApplicationContext());
        if (status){
            myGroupEditProxy.sendInvites(contacts);
        }else{
            if (inviteActivity != null)
                inviteActivity.showNoInternet();
            else
                editActivity.showNoInternet();
        }
    }

    /**
     * Returns true when the edit request was handed to the proxy and false when not activated. The
     * member lists come from the selected group, and the date comes from AppUtils.
     */
    public boolean sendInvite(String subject, ArrayList<String> contacts,
                              ArrayList<String> permissions) {

        Boolean status = ActivationChecker.isActivated(groupsActivity.getApplicationContext());
        if (status) {

            ArrayList<String> owners = new ArrayList<String>();
            ArrayList<String> subscribers = new ArrayList<String>();

            splitMembersByRole(owners, subscribers);

            String date = AppUtils.getCurrentDateString();
            myGroupEditProxy.editGroup(subject, owners, subscribers, contacts, permissions, date);
            return true;
        }else{
            editActivity.showNoInternet();
            return false;
        }
    }

    /**
     * Sorts member ids by their getPhoto() value into "owners" or "subscribers". Members with any
     * other value are left out of both lists.
     */
    private void splitMembersByRole(ArrayList<String> owners, ArrayList<String> subscribers) {

        ArrayList<GroupDetails> members = selectedGroup.getMembers();

        for (int index = 0; index < members.size(); index++) {
            GroupDetails details = members.get(index); //Retrieve its details

            if (details.getPhoto().equals("owners"))
                owners.add(details.getId());
            else if (details.getPhoto().equals("subscribers"))
                subscribers.add(details.getId());
        }
    }

    /**
     * Posting to the groups screen's UI thread lets this be called from any thread.
     */
    public void showToast(final String msg, final Context applicationContext) {
        groupsActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                AppUtils.showToast(applicationContext, msg, Toast.LENGTH_SHORT);
            }
        });

    }

    // Handles the notifications listed in c().
    @Override
    public void a(g note) {

        // For the join, create and removal cases, the body's toString() is used as the group id.
        Object value = note.getBody();
        switch (note.getName()) {
            case "ALL_GROUPS_DETAIL_FETCHED":
                onGroupsDetailFetched();
                break;
            case "SUCCESSFULLY_JOINED_GROUP":
                onGroupJoined(value.toString());
                break;
            case "ALL_GROUP_MEMBERS_FETCHED":
                // The members fetched for the edit proxy's group are shown again through the edit
                // screen's filters.
                editActivity.applyFilters();
                break;
            case "SUCCESSFULLY_SENT_REQUEST_TO_ADD_MEMBERS":
                onInviteSent();
                break;
            case "SUCCESSFULLY_SENT_EDIT_GROUP_REQUEST":
                onGroupUpdated();
                break;
            case "MY_GROUP_EDIT_INVITE_SERVER_ERRORS":
                showInviteError(editActivity.getString(R.string.op2_MYGROUP_INVITE_FAILED_MESSAGE));
                break;
            case "MY_GROUP_EDIT_UPDATE_SERVER_ERRORS":
                showInviteError(editActivity.getString(R.string.op2_MYGROUP_UPDATE_FAILED_MESSAGE));
                break;
            case "SUCCESSFULLY_GROUP_CREATED":
                onGroupCreated(value.toString());
                break;

            case "successfully_joined_group_from_deeplinking":

                AppUtils.showToast(groupsActivity,
                        groupsActivity.getString(R.string.op2_BOOKSHELF_JOIN_GROUP_SUCCESS),
                        Toast.LENGTH_SHORT);
                // Joining from a deep link triggers a full refetch instead of selecting by id.
                fetchGroupDetails();
                break;

            case "successfully_invite_rejected":
                // The reject, delete and leave results each show their own toast and then drop the
                // group by id from the list.
                showToast(groupsActivity.getString(R.string.op2_SUCCESSFULLY_INVITE_REJECTED_MSG),
                        groupsActivity);
                removeGroup(value.toString());
                break;

            case "group_deleted_successfully":
                showToast(groupsActivity.getString(R.string.op2_GROUP_DELETED_SUCCESSFULLY_MSG),
                        groupsActivity);
                removeGroup(value.toString());
                break;

            case "group_left_successfully":
                showToast(groupsActivity.getString(R.string.op2_GROUP_LEFT_SUCCESSFULLY_MSG),
                        groupsActivity);
                removeGroup(value.toString());
                break;
        }
    }
}
