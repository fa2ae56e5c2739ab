# 村长 (chief). Side quest 0 "除妖": kill the wolf (狼妖, id 20). zhi21 = asked already, zhi23 = thanked.
# The choice: after the question, talking to him again accepts; walking away leaves it open.
if 132 false 0
  if 128 false 23
    39 "村长" "你真的除掉了狼妖！这些是给你的谢礼。" "npc10" false
    134 false 0
    set zhi23 1
    41 "沿着大路一直往东走，尽头就是魔王洞，千万小心。"
  else
    39 "村长" "多亏了你，村子太平了。沿着大路往东走就是魔王洞。" "npc10" false
  end
else
  if 131 false 0
    39 "村长" "狼妖就在东北角，从大路往北的小路上去。" "npc10" false
  else
    if 128 false 21
      39 "村长" "年轻人，东北角有只狼妖，伤了好几个村民。" "npc10" false
      39 "村长" "你愿意帮忙除掉它吗？愿意就再跟我说一次话，不愿意就走开吧。" "npc10" false
      set zhi21 1
    else
      39 "村长" "你愿意帮忙？太好了！" "npc10" false
      129 false 0 "除妖" "除掉东北角的狼妖，再回来找村长。" "1000金币 2000经验 3个宝石"
    end
  end
end
