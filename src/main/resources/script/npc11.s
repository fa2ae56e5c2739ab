# 商人 (merchant): the shop menu (买药品 / 买装备 / 卖物品 / 取消), then his offer of the portable shop.
39 "商人" "客官，要买点什么？" "npc11" false
121
73                          # offers the portable shop (paid option 0) through SMS billing while not bought
