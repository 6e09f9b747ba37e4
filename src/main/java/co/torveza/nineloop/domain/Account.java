/*
 * Models one transaction record for a group (store class and name, amount, date, status), split
 * into groups that each hold member entries with their own amounts. Lombok generates accessors,
 * equals and the constructors, and Gson maps the JSON keys named in @SerializedName onto the
 * nested lists. The member counting and position methods both walk accountGroups in order, so they
 * depend on each group's member list being set.
 */
package co.torveza.nineloop.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Account implements Serializable{

  private static final long serialVersionUID = 3460247995554998580L;
  
  private Integer accountUid;
  private @NonNull
  int groupUid;
  private Integer dealUid;
  private @NonNull
  String storeClass;
  private @NonNull
  String storeName;
  private @NonNull
  Integer amt;
  private @NonNull
  Date transactionDate;
  /**
   * Stays 0 when the no-argument or five-argument constructor is used; only the all-arguments
   * constructor overwrites it.
   */
  private int accountStatus = 0;
  private String decideOffer;
  private Date createDate;
  private Date updateDate;
  
  
  /**
   * Starts as an empty list, so an object built without groups counts 0 members instead of failing
   * in the loops below.
   */
  @SerializedName("accountGroupByAccountUid")
  private List<AccountGroup> accountGroups = new ArrayList<>();
      

  @Data
  @NoArgsConstructor
  public static class AccountMember implements Serializable{
    
    
    private static final long serialVersionUID = 5718491832733510480L;
    
    private Integer accountUid;
    private Integer groupSeq;
    private Integer memberSeq;
    private int memberUid;
    private String memberName;
    private Integer amt;
    private Date createDate;
    private Date updateDate;
    
    boolean pinned;

    /**
     * memberUid is left at 0, pinned at false and both dates at null.
     */
    public AccountMember(Integer accountUid, Integer groupSeq, Integer memberSeq, String memberName, Integer amt) {
      this.accountUid = accountUid;
      this.groupSeq = groupSeq;
      this.memberSeq = memberSeq;
      this.memberName = memberName;
      this.amt = amt;
    }
  }
  
  
  @Data
  @NoArgsConstructor
  @AllArgsConstructor
  public static class AccountGroup  implements Serializable{
    
    private static final long serialVersionUID = 4374314268428053239L;

    private Integer accountUid;
    private Integer groupSeq;
    private short calcType;
    private Integer calcValue;
    
    @SerializedName("accountMemberByAccountUidAndGroupSeq")
    private List<AccountMember> accountMembers = new ArrayList<>();
  }
  /**
   * Lombok inserts null checks for the reference parameters; accountUid and dealUid stay null.
   */
  public Account(@NonNull int groupUid, @NonNull String storeClass,
      @NonNull String storeName, @NonNull Integer amt, @NonNull Date transactionDate) {
    super();
    this.groupUid = groupUid;
    this.storeClass = storeClass;
    this.storeName = storeName;
    this.amt = amt;
    this.transactionDate = transactionDate;
  }
  
  /**
   * Adds up member list sizes across all groups: sizes [2,3,4] give 9, and no groups give 0.
   */
  public int getAccoutMemeberCount() {
    int rtn = 0;
    for(AccountGroup ag:accountGroups) {
      rtn += ag.getAccountMembers().size();
    }
    
    return rtn;
  }
  
  //accountGroups 가 기준이되는 값임.라인으로만 보면 안됨...
  public int getAccountPosition(int groupPosition, int childPosition) {
    
    
    // The members of every group before groupPosition are summed. With group sizes [2,3,4], group
    // 2 and child 1, rtn is 5 and the result is 8. groupPosition 0 returns childPosition, and a
    // groupPosition above the group count throws IndexOutOfBoundsException.
    int rtn = 0;
    for(int i=0;i<groupPosition;i++) {
      AccountGroup ag = accountGroups.get(i);
      
      rtn += ag.getAccountMembers().size();
    }
    
    return groupPosition+childPosition+rtn;
  }
  
}
