# 商人 (merchant): the shop menu (买药品 / 买装备 / 卖物品 / 取消).
39 "商人" "客官，要买点什么？" "npc11" false
121
